package cn.quaravio.silk.utils.gmhelper;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * SM2 helpers (GM/T 0003): signatures with SM3 and the default user id "1234567812345678".
 */
public class SM2Util {

    /**
     * Verifies a DER-encoded SM2 signature (SEQUENCE of r and s) of srcData under pubKey.
     */
    public static boolean verify(BCECPublicKey pubKey, byte[] srcData, byte[] sign) {
        ECParameterSpec spec = pubKey.getParameters();
        ECDomainParameters domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
        ECPublicKeyParameters pubKeyParameters = new ECPublicKeyParameters(pubKey.getQ(), domain);
        SM2Signer signer = new SM2Signer();
        signer.init(false, pubKeyParameters);
        signer.update(srcData, 0, srcData.length);
        return signer.verifySignature(sign);
    }
}
