package cn.quaravio.silk.utils.ecies;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.security.SecureRandom;

/**
 * ECIES with an AEAD cipher in place of IES's cipher + MAC pair. Encrypting makes an ephemeral
 * key pair on the recipient's curve; the output is the ephemeral public point V followed by the
 * GCM cipher text and tag. The symmetric key is cipherKeySize bits from the KDF over V || Z (Z the
 * ECDH shared secret, with the spec's derivation vector); the tag is macKeySize bits, the spec's
 * nonce is the GCM nonce and its encoding vector the associated data.
 */
public class IESEngineGCM {

    private final BasicAgreement agree;
    private final DerivationFunction kdf;
    private final AESGCMBlockCipher cipher;

    private boolean forEncryption;
    private ECPublicKeyParameters publicKey;
    private ECPrivateKeyParameters privateKey;
    private IESParameterSpec spec;
    private SecureRandom random;

    public IESEngineGCM(BasicAgreement agree, DerivationFunction kdf, AESGCMBlockCipher cipher) {
        this.agree = agree;
        this.kdf = kdf;
        this.cipher = cipher;
    }

    /** For encryption to the recipient's public key. */
    public void init(ECPublicKeyParameters recipient, IESParameterSpec spec, SecureRandom random) {
        this.forEncryption = true;
        this.publicKey = recipient;
        this.privateKey = null;
        this.spec = spec;
        this.random = random;
    }

    /** For decryption with the recipient's private key. */
    public void init(ECPrivateKeyParameters own, IESParameterSpec spec) {
        this.forEncryption = false;
        this.privateKey = own;
        this.publicKey = null;
        this.spec = spec;
    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
        if (forEncryption) {
            ECDomainParameters domain = publicKey.getParameters();
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(domain, random));
            AsymmetricCipherKeyPair ephemeral = generator.generateKeyPair();
            byte[] v = ((ECPublicKeyParameters) ephemeral.getPublic()).getQ().getEncoded(spec.getPointCompression());
            agree.init(ephemeral.getPrivate());
            byte[] key = deriveKey(v, publicKey);
            cipher.init(true, key, spec.getNonce(), spec.getMacKeySize(), spec.getEncodingV());
            return Arrays.concatenate(v, cipher.doFinal(in, inOff, inLen));
        }
        ECDomainParameters domain = privateKey.getParameters();
        int fieldBytes = (domain.getCurve().getFieldSize() + 7) / 8;
        if (inLen < 1) {
            throw new InvalidCipherTextException("empty cipher text");
        }
        int vLen = in[inOff] == 0x04 ? 2 * fieldBytes + 1 : fieldBytes + 1;
        if (inLen < vLen) {
            throw new InvalidCipherTextException("cipher text too short");
        }
        byte[] v = Arrays.copyOfRange(in, inOff, inOff + vLen);
        ECPoint point;
        try {
            point = domain.getCurve().decodePoint(v);
        } catch (IllegalArgumentException e) {
            throw new InvalidCipherTextException("invalid ephemeral key", e);
        }
        agree.init(privateKey);
        byte[] key = deriveKey(v, new ECPublicKeyParameters(point, domain));
        cipher.init(false, key, spec.getNonce(), spec.getMacKeySize(), spec.getEncodingV());
        return cipher.doFinal(in, inOff + vLen, inLen - vLen);
    }

    private byte[] deriveKey(byte[] v, ECPublicKeyParameters otherKey) {
        byte[] z = BigIntegers.asUnsignedByteArray(agree.getFieldSize(), agree.calculateAgreement(otherKey));
        kdf.init(new KDFParameters(Arrays.concatenate(v, z), spec.getDerivationV()));
        byte[] key = new byte[spec.getCipherKeySize() / 8];
        kdf.generateBytes(key, 0, key.length);
        return key;
    }
}
