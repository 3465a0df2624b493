package cn.quaravio.silk.utils.ecies;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES in GCM mode, the symmetric part of IESEngineGCM. The tag (macSizeBits long) follows the
 * cipher text; decryption fails when it does not match.
 */
public class AESGCMBlockCipher {

    private final GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());

    public void init(boolean forEncryption, byte[] key, byte[] nonce, int macSizeBits, byte[] associatedText) {
        cipher.init(forEncryption, new AEADParameters(new KeyParameter(key), macSizeBits, nonce, associatedText));
    }

    public byte[] doFinal(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
        byte[] out = new byte[cipher.getOutputSize(inLen)];
        int len = cipher.processBytes(in, inOff, inLen, out, 0);
        len += cipher.doFinal(out, len);
        if (len == out.length) {
            return out;
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
