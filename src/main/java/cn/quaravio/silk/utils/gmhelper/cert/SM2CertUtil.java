package cn.quaravio.silk.utils.gmhelper.cert;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

/**
 * X.509 certificates with SM2 keys (SM3withSM2 signatures), read and checked with BouncyCastle,
 * which knows the SM2 curve and algorithm.
 */
public class SM2CertUtil {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /** Reads one certificate, DER or PEM. */
    public static X509Certificate getX509Certificate(InputStream is) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);
        return (X509Certificate) factory.generateCertificate(is);
    }

    public static X509Certificate getX509Certificate(byte[] certBytes) throws CertificateException {
        return getX509Certificate(new ByteArrayInputStream(certBytes));
    }

    public static BCECPublicKey getBCECPublicKey(X509Certificate sm2Cert) {
        PublicKey key = sm2Cert.getPublicKey();
        if (key instanceof BCECPublicKey) {
            return (BCECPublicKey) key;
        }
        return new BCECPublicKey((ECPublicKey) key, BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * True when cert carries a valid signature by the holder of issuerPubKey.
     */
    public static boolean verifyCertificate(BCECPublicKey issuerPubKey, X509Certificate cert) {
        try {
            cert.verify(issuerPubKey, PROVIDER);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
