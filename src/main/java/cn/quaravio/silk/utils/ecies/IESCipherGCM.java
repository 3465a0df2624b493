/*
 * Adapts IESEngineGCM to JCE-style arguments. engineInit checks the IESParameterSpec and the key
 * type, turns the java.security EC key into BouncyCastle key parameters and configures the shared
 * engine. engineDoFinal then runs one whole message through that engine. The engine keeps the
 * mode, key and spec from the last engineInit, so engineInit must run before engineDoFinal and
 * again whenever the mode or key changes.
 */
package cn.quaravio.silk.utils.ecies;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.spec.IESParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/**
 * The JCE-style front of IESEngineGCM: EC keys from java.security, an IESParameterSpec whose nonce
 * is ivLength bytes long, one-shot doFinal.
 */
public class IESCipherGCM {

    private final IESEngineGCM engine;
    /**
     * The exact nonce length, in bytes, that the spec must carry; any other length, or no nonce at
     * all, is refused.
     */
    private final int ivLength;

    public IESCipherGCM(IESEngineGCM engine, int ivLength) {
        this.engine = engine;
        this.ivLength = ivLength;
    }

    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof IESParameterSpec)) {
            throw new InvalidAlgorithmParameterException("must be passed an IESParameterSpec");
        }
        IESParameterSpec spec = (IESParameterSpec) params;
        // The spec is checked before the key, so a bad nonce is reported even when the key is also
        // wrong.
        if (spec.getNonce() == null || spec.getNonce().length != ivLength) {
            throw new InvalidAlgorithmParameterException("nonce must be " + ivLength + " bytes long");
        }
        // WRAP_MODE is handled exactly like ENCRYPT_MODE and UNWRAP_MODE like DECRYPT_MODE;
        // encrypting takes the recipient's public key, decrypting the holder's private key.
        if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            if (!(key instanceof PublicKey)) {
                throw new InvalidKeyException("encryption needs a public key");
            }
            // When the caller gives no random source a new SecureRandom is made; the engine uses
            // it for the ephemeral key pair it generates per message.
            engine.init((ECPublicKeyParameters) ECUtil.generatePublicKeyParameter((PublicKey) key), spec,
                    random != null ? random : new SecureRandom());
        } else if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (!(key instanceof PrivateKey)) {
                throw new InvalidKeyException("decryption needs a private key");
            }
            // Decryption generates no keys, so no random source is passed on.
            engine.init((ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter((PrivateKey) key), spec);
        } else {
            throw new InvalidAlgorithmParameterException("unknown mode " + opmode);
        }
    }

    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
        try {
            // A failure from the engine (bad ephemeral point, input too short or tag mismatch)
            // becomes the JCE BadPaddingException, with the original kept as its cause.
            return engine.processBlock(input, inputOffset, inputLen);
        } catch (InvalidCipherTextException e) {
            BadPaddingException bad = new BadPaddingException(e.getMessage());
            bad.initCause(e);
            throw bad;
        }
    }
}
