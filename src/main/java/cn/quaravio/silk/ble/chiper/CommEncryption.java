/*
 * Wraps the crypto needed for device pairing and local key handling: Android Keystore RSA and EC
 * key pairs, signing and verification, RSA and AES encryption, ECIES-style encryption with GCM,
 * and checking a certificate chain. Keystore methods each open "AndroidKeyStore" afresh and look
 * up entries by alias, so a key made by initEccKeyPair, initRsaKeyPair or createRsaKey is later
 * reached only through that alias string. The kpg and kp fields are shared by the key-generation
 * methods. getLocalAesKey ties things together: it reads a cached hex AES key, else RSA-decrypts
 * one from a file, else makes a random one, then saves it.
 */
package cn.quaravio.silk.ble.chiper;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.R;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Config;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.utils.EncryptionConfig;
import cn.quaravio.silk.utils.ecies.AESGCMBlockCipher;
import cn.quaravio.silk.utils.ecies.IESCipherGCM;
import cn.quaravio.silk.utils.ecies.IESEngineGCM;
import cn.quaravio.silk.utils.gmhelper.cert.SM2CertUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.IESParameterSpec;

public class CommEncryption {

	private static final String PROVIDER = "AndroidKeyStore";
	private final String TAG = "CommEncryption";
	/**
	 * Status codes; within this class only initRsaKeyPair returns any of them, giving 0 on success
	 * and 2 on failure.
	 */
	public static final int CREATE_NEW_KEY_PAIR_GENERATOR_SUCCESS = 0;
	public static final int THIS_MOBILE_SUPPORT_SECURITY_HARDWARE = 1;
	public static final int KEY_PAIR_GENERATOR_NOT_SUPPORT = 2;
	public static final int THIS_MOBILE_NOT_SUPPORT_SECURITY_HARDWARE = 3;
	public static final int SIGNATURE_WITH_RSA_SUCCESS = 4;
	public static final int SIGNATURE_WITH_ECC_SUCCESS = 5;
	public static final int SIGNATURE_WITH_RSA_FAIL = 6;
	public static final int SIGNATURE_WITH_ECC_FAIL = 7;
	/**
	 * One transformation string shared by encryptWithRsa and decryptWithRsa, so ciphertext from
	 * one can be opened by the other.
	 */
	private final String RSA_MODE_OAEP = "RSA/ECB/PKCS1Padding";
	/**
	 * Generator state shared by the init methods: initRsa and initEcc call initialize on it, so it
	 * must be assigned before either runs.
	 */
	private KeyPairGenerator kpg;
	private KeyPair kp;

	static {
		// Runs once when the class loads and registers BouncyCastle for the whole process, so
		// getInstance calls that name no provider can also find its algorithms.
		Security.addProvider(new BouncyCastleProvider());
	}

	public CommEncryption() {
	}

	/**
	 * Returns true only when the alias holds a private-key entry and its certificate's public key
	 * reports the given algorithm, e.g. "RSA" or "EC". Missing aliases, other entry types and any
	 * exception all give false.
	 */
	public boolean checkExistAliasKeyStore(final String keyName, String algrithm) {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return false;
			}
			PublicKey publicKey = ks.getCertificate(keyName).getPublicKey();
			return publicKey.getAlgorithm().equals(algrithm);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Asks the keystore's KeyFactory for KeyInfo to learn whether the private key lives in secure
	 * hardware. A missing alias makes getKey return null, the next line throws, and the catch
	 * returns false.
	 */
	public boolean isInsideSecurityHardware(final String keyName) {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			PrivateKey privateKey = (PrivateKey) ks.getKey(keyName, null);
			KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
			KeyInfo keyInfo;
			keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
			return keyInfo.isInsideSecureHardware();
		} catch (Exception e) {
			AppLog.LOG_E(TAG, e.getLocalizedMessage() + e);
		}
		return false;
	}

	/**
	 * Returns null, not an empty enumeration, when the keystore cannot be loaded; containKeyAlias
	 * checks for that.
	 */
	public Enumeration<String> getAlias() {
		try {
			KeyStore keyStores = KeyStore.getInstance(PROVIDER);
			keyStores.load(null);
			return keyStores.aliases();
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.LOG_E(TAG, "该手机不支持---->"+PROVIDER+"，获取不到秘钥信息");
		}
		return null;
	}

	/**
	 * Order matters: kpg must be created before initEcc configures it, and generateKeyPair stores
	 * the new pair in the keystore under keyName. Any failure is logged and gives false.
	 */
	public boolean initEccKeyPair(String keyName) {
		try {
			kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
			initEcc(keyName);
			kp = kpg.generateKeyPair();
			return true;
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "initEccKeyPair e -> " + e.getLocalizedMessage() + e);
		}
		return false;
	}

	/**
	 * Same flow as initEccKeyPair but reports success as 0 and failure as 2 instead of a boolean.
	 */
	public int initRsaKeyPair(String keyName) {
		try {
			kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
			initRsa(keyName);
			kp = kpg.generateKeyPair();
			return CREATE_NEW_KEY_PAIR_GENERATOR_SUCCESS;
		} catch (Exception e) {
			AppLog.LOG_E(TAG, e.getLocalizedMessage() + e);
			return KEY_PAIR_GENERATOR_NOT_SUPPORT;
		}
	}

	private void initRsa(String keyName) throws Exception {
		// Makes a 2048-bit key limited to sign and verify, SHA-256 or SHA-512, with PKCS#1
		// signature padding; signWithRsa's SHA256withRSA fits inside these limits.
		kpg.initialize(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).setKeySize(2048).build());
	}

	private void initEcc(String keyName) throws Exception {
		// Sign/verify key on prime256v1 (P-256) with SHA-256 or SHA-512 digests, matching the
		// SHA256withECDSA used by signWithEcc.
		AlgorithmParameterSpec builder = new KeyGenParameterSpec.Builder(keyName,
				KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
				.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1")).build();
		kpg.initialize(builder);
	}

	/**
	 * Signs content with the alias's private key; null means the alias is missing, is not a
	 * private-key entry, or signing threw.
	 */
	public byte[] signWithRsa(String keyName, byte[] content) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}

			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
			s.update(content);
			return s.sign();
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "该手机不支持---->" + PROVIDER);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Verifies against the certificate stored with the same alias, so only signatures made by that
	 * alias's own key pass.
	 */
	public boolean vertifyWithRsa(String keyName, byte[] content, byte[] sign) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return false;
			}
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(((KeyStore.PrivateKeyEntry) entry).getCertificate());
			s.update(content);
			return s.verify(sign);
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "该手机不支持---->" + PROVIDER);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same steps as signWithRsa but with ECDSA over SHA-256, for keys from initEccKeyPair; the
	 * result is the signature in the form the provider outputs.
	 */
	public byte[] signWithEcc(String keyName, byte[] content) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
			s.update(content);
			return s.sign();
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "该手机不支持ECC SHA256withECDSA 签名算法---->" + PROVIDER+e);
		}
		return null;
	}

	/**
	 * Rebuilds a public key from raw point bytes on the named curve, e.g. "prime256v1", then
	 * checks an ECDSA SHA-256 signature. Exceptions, including bad points or unknown curve names,
	 * give false.
	 */
	public boolean verifyWithEcc(byte[] content, byte[] sign, byte[] keyEncoded, String curveSpec) {

		try {
			// keep only the trailing 65-byte uncompressed point
			byte[] keyEncodedFinal = new byte[65];
			// A 91-byte X.509 P-256 key, as enrollPublicKey returns, ends in the 65-byte point
			// 0x04||X||Y, so copying bytes 26 to 90 yields the point; inputs of 65 bytes or fewer
			// pass through unchanged.
			if (keyEncoded.length > 65) {
				System.arraycopy(keyEncoded, keyEncoded.length - 65, keyEncodedFinal, 0, 65);
				keyEncoded = keyEncodedFinal;
			}
			ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec(curveSpec);
			KeyFactory kf = KeyFactory.getInstance("EC", new BouncyCastleProvider());
			ECNamedCurveSpec paramSpec = new ECNamedCurveSpec(curveSpec, params.getCurve(), params.getG(), params.getN());
			ECPoint ecPoint = ECPointUtil.decodePoint(paramSpec.getCurve(), keyEncoded);
			ECPublicKeySpec keySpec = new ECPublicKeySpec(ecPoint, paramSpec);
			ECPublicKey publicKey = (ECPublicKey) kf.generatePublic(keySpec);
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initVerify(publicKey);
			s.update(content);
			return s.verify(sign);
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "该手机不支持ECC verifyWithEcc SHA256withECDSA 签名算法---->" + PROVIDER + e);
		}
		return false;
	}

	/**
	 * Returns the private key's encoded form as the provider gives it, or null when the alias is
	 * missing or not a private-key entry, or on error.
	 */
	public byte[] getECCPrivateKey(String keyName) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey().getEncoded();
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "该手机不支持ECC SHA256withECDSA 签名算法---->" + PROVIDER + e);
		}
		return null;
	}

	/**
	 * Returns the X.509-encoded public key from the alias's certificate. A missing alias yields a
	 * null certificate, the next line throws, and the catch returns null.
	 */
	public byte[] enrollPublicKey(String keyName) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			Certificate cert = ks.getCertificate(keyName);
			PublicKey publicKey = cert.getPublicKey();
			if (publicKey != null) {
				return publicKey.getEncoded();
			}
		} catch (Exception e) {
			AppLog.LOG_E(TAG, "该手机不支持---->" + PROVIDER + ",publicKey is null");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any failure, including a keystore that cannot load, is ignored without logging.
	 */
	public void deleteAlias(String keyName) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			ks.deleteEntry(keyName);
		} catch (Exception e) {
		}
	}

	/**
	 * Linear scan of all aliases; keyName must not be null since equals is called on it.
	 */
	public boolean containKeyAlias(String keyName) {
		Enumeration<String> enumeration = getAlias();
		while (enumeration != null && enumeration.hasMoreElements()) {
			String text = enumeration.nextElement();
			if (keyName.equals(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the older KeyPairGeneratorSpec, which needs a Context (taken from MainApplication), a
	 * certificate subject, serial and validity window; no purposes are listed, unlike initRsa. The
	 * pair is stored under keyName; errors are only logged.
	 */
	public void createRsaKey(String keyName) {
		try {
			Date endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2099-12-31");
			kpg = KeyPairGenerator.getInstance("RSA", PROVIDER);
			kpg.initialize(new KeyPairGeneratorSpec.Builder(MainApplication.getInstance()).setAlias(keyName).setSubject(new X500Principal("CN=APP, OU=RD, O=Example Corp., C=CN")).setSerialNumber(BigInteger.valueOf(87654321)).setStartDate(new Date())
							.setEndDate(endDate)
							.setKeySize(2048).setKeyType("RSA").build());
			kp = kpg.generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.LOG_E(TAG, "createRsaKey err e -> " + e);
		}
	}

	/**
	 * Encrypts with the public key from the alias's certificate, yet still demands a private-key
	 * entry first, so an alias holding only a certificate returns null. RSA with 2048-bit keys
	 * caps the input size, so this suits short values such as AES keys.
	 */
	public byte[] encryptWithRsa(String keyName, byte[] content) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			Cipher c = Cipher.getInstance(RSA_MODE_OAEP);
			c.init(Cipher.ENCRYPT_MODE, ks.getCertificate(keyName).getPublicKey());
			return c.doFinal(content);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.LOG_E(TAG, "encryptWithRsa err e -> " + e);
		}
		return null;
	}

	/**
	 * Converts content with Stringutils.hex2Byte before decrypting, so callers pass ciphertext in
	 * text form, as getLocalAesKey does with the file it reads.
	 */
	public byte[] decryptWithRsa(String keyName, String content) {
		try {
			KeyStore ks = KeyStore.getInstance(PROVIDER);
			ks.load(null);
			KeyStore.Entry entry = ks.getEntry(keyName, null);
			if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
				return null;
			}
			Cipher c = Cipher.getInstance(RSA_MODE_OAEP);
			c.init(Cipher.DECRYPT_MODE, (PrivateKey)ks.getKey(keyName, null));
			return c.doFinal(Stringutils.hex2Byte(content));
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.LOG_E(TAG, "decryptWithRsa err e -> " + e);
		}
		return null;
	}

	/**
	 * Transformation comes from the "mode4" entry of R.xml.encryption_config, while
	 * decryptDataWithAES2 hard-codes AES/CBC/PKCS7Padding with the same IV; data round-trips only
	 * when the two agree. secKey is hex, so 64 hex characters give a 32-byte AES-256 key.
	 */
	public byte[] encryptDataWithAES2(String secKey, byte[] content, Context context) {
		try {
			EncryptionConfig manager = new EncryptionConfig(context, R.xml.encryption_config);
			String algorithm = manager.getEncryptionModeByName("mode4");
			byte[] msgKeyBytes = Stringutils.hex2Byte(secKey);
			SecretKeySpec msgKey = new SecretKeySpec(msgKeyBytes, "AES");
			Cipher aes = Cipher.getInstance(algorithm);
			String ivPlain = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";
			byte[] iv = Stringutils.hex2Byte(ivPlain);
			aes.init(Cipher.ENCRYPT_MODE, msgKey, new IvParameterSpec(iv));
			return aes.doFinal(content);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.LOG_E(TAG, "encryptDataWithAES2 err e -> " + e);
		}
		return null;
	}

	/**
	 * Unlike the encrypt side it needs no Context and does not log; any failure, such as a bad key
	 * length or padding, returns null.
	 */
	public byte[] decryptDataWithAES2(String secKey, byte[] content) {
		try {
			byte[] msgKeyBytes = Stringutils.hex2Byte(secKey);
			final SecretKeySpec msgKey = new SecretKeySpec(msgKeyBytes, "AES");
			final Cipher aes = Cipher.getInstance("AES/CBC/PKCS7Padding");
			final String ivPlain = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";
			final byte[] iv = Stringutils.hex2Byte(ivPlain);
			aes.init(Cipher.DECRYPT_MODE, msgKey, new IvParameterSpec(iv));
			return aes.doFinal(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Walks a three-level chain in order: the root certificate bundled as an asset verifies the
	 * Base64 CA certificate, whose key then verifies the Base64 device certificate. Either failed
	 * check throws, so a returned key always comes from a leaf that chained to the root.
	 */
	public BCECPublicKey verifyTDMCert(String certTDMCa, String certTDM, Context context) throws Exception {
		InputStream inputStream = context.getAssets().open("cert/vsm2root.cer");
		X509Certificate bcRootCert;
		try {
			bcRootCert = SM2CertUtil.getX509Certificate(inputStream);
		} finally {
			// Closed in finally so the asset stream is released even when certificate parsing
			// throws.
			inputStream.close();
		}
		BCECPublicKey bcRootPub = SM2CertUtil.getBCECPublicKey(bcRootCert);
		byte[] tdmCaCert = Base64.decode(certTDMCa, Base64.NO_WRAP);
		X509Certificate tdmCACert = SM2CertUtil.getX509Certificate(tdmCaCert);
		if (!SM2CertUtil.verifyCertificate(bcRootPub, tdmCACert)) {
			AppLog.LOG_E("verifyTDMCert tdmCaCert is failed! ");
			throw new Exception("verifyTDMCert bcRootPub issuer tdmCACert failed !");
		}
		BCECPublicKey bcTdmCaPub = SM2CertUtil.getBCECPublicKey(tdmCACert);
		byte[] tdmCertByte = Base64.decode(certTDM, Base64.NO_WRAP);
		X509Certificate tdmCert = SM2CertUtil.getX509Certificate(tdmCertByte);

		if (!SM2CertUtil.verifyCertificate(bcTdmCaPub, tdmCert)) {
			AppLog.LOG_E("verifyTDMCert tdmCert is failed! ");
			throw new Exception("verifyTDMCert tdmCaPub issuer tdmCert failed !");
		}
		AppLog.LOG_I("verifyTDMCert is Success!");
		return SM2CertUtil.getBCECPublicKey(tdmCert);
	}

	/**
	 * Turns the peer's raw or X.509 point into a public key (same trimming as verifyWithEcc), then
	 * encrypts with ECDH agreement, KDF2 over SHA-256 and AES-GCM. Exceptions propagate to the
	 * caller rather than returning null.
	 */
	public byte[] encryptWithECC(byte[] content,byte[] keyEncoded, String curveSpec) throws Exception {
		byte[] keyEncodedFinal = new byte[65];
		if (keyEncoded.length > 65) {
			System.arraycopy(keyEncoded, keyEncoded.length - 65, keyEncodedFinal, 0, 65);
			keyEncoded = keyEncodedFinal;
		}
		ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec(curveSpec);
		KeyFactory kf = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		ECNamedCurveSpec paramSpec = new ECNamedCurveSpec(curveSpec, params.getCurve(), params.getG(), params.getN());
		ECPoint ecPoint = ECPointUtil.decodePoint(paramSpec.getCurve(), keyEncoded);
		ECPublicKeySpec keySpec = new ECPublicKeySpec(ecPoint, paramSpec);
		ECPublicKey publicKey = (ECPublicKey) kf.generatePublic(keySpec);

		byte[] nonce = new byte[16];
		for (int i = 0; i < 16 - 1; i++) {
			nonce[i] = (byte) 0x00;
		}
		// 128-bit MAC and cipher key sizes with a 16-byte nonce; decryptWithECC builds identical
		// parameters, which both sides need for the derived keys to match.
		AlgorithmParameterSpec ps = new IESParameterSpec(null, null, 128, 128, nonce);
		IESCipherGCM den = new IESCipherGCM(new IESEngineGCM(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()), new AESGCMBlockCipher()), 16);
		den.engineInit(Cipher.ENCRYPT_MODE, publicKey, (IESParameterSpec) ps, new SecureRandom());
		return den.engineDoFinal(content, 0, content.length);
	}

	/**
	 * Uses the platform default charset for the string's bytes.
	 */
	public byte[] encryptWithECC(String content, byte[] keyEncoded, String curveSpec) throws Exception {
		return encryptWithECC(content.getBytes(), keyEncoded, curveSpec);
	}

	/**
	 * Expects the private key as PKCS#8 bytes and mirrors encryptWithECC's engine and parameters
	 * so its output can be opened.
	 */
	private byte[] decryptWithECC(byte[] content, byte[] keyEncoded) throws Exception {
		KeyFactory kf = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyEncoded);
		ECPrivateKey privatekey = (ECPrivateKey) kf.generatePrivate(keySpec);
		byte[] nonce = new byte[16];
		for (int i = 0; i < 16 - 1; i++) {
			nonce[i] = (byte) 0x00;
		}
		AlgorithmParameterSpec ps = new IESParameterSpec(null, null, 128, 128, nonce);
		IESCipherGCM den = new IESCipherGCM(new IESEngineGCM(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()), new AESGCMBlockCipher()), 16);
		den.engineInit(Cipher.DECRYPT_MODE, privatekey, (IESParameterSpec) ps, new SecureRandom());
		return den.engineDoFinal(content, 0, content.length);
	}

	private byte[] decryptWithECC(String content, byte[] keyEncoded) throws Exception {
		return decryptWithECC(content.getBytes(), keyEncoded);
	}

	/**
	 * The cache key is "user_aes_key" plus the stored user_unique_id, or "user_aes_doe_key" plus
	 * it when type is 1. On a miss it tries RSA-decrypting the file named userId + "rsa.txt" with
	 * alias userId + userId; failing that it makes 32 random bytes, i.e. 64 hex characters. The
	 * value found or made is then saved, so later calls hit the cache.
	 */
	public String getLocalAesKey(String userId, int type, Context context) {
		String uid = Config.getUserInfoStringValue("user_unique_id");
		String getKey = "user_aes_key" + uid;
		if (type == 1) {
			getKey = "user_aes_doe_key" + uid;
		}
		AppLog.LOG_D(TAG, "getLocalAesKey getKey : " + getKey);
		String aesKey = Config.getUserInfoStringValue(getKey);
		AppLog.LOG_D(TAG, "getLocalAesKey aesKey empty : " + TextUtils.isEmpty(aesKey));
		if (TextUtils.isEmpty(aesKey)) {
			if (checkExistAliasKeyStore(userId + userId, "RSA")) {
				String content = Stringutils.readMainFile(context, userId + "rsa.txt");
				// Ciphertext is logged only in debug builds.
				if(MainApplication.getInstance().DEBUG) {
					AppLog.LOG_D(TAG, "获取密文数据：" + content);
				}
				final byte[] decryptContent = decryptWithRsa(userId + userId, content);
				if (decryptContent != null) {
					aesKey = Stringutils.byte2Hex(decryptContent);
				}
			}
			if (TextUtils.isEmpty(aesKey)) {
				SecureRandom sr = new SecureRandom();
				byte[] ranBuf = new byte[32];
				sr.nextBytes(ranBuf);
				aesKey = Stringutils.byte2Hex(ranBuf);
			}
			Config.saveUserInfoStringValue(getKey, aesKey);
		}
		return aesKey;
	}

    /**
     * Returns 64 hex characters for any input, or an empty string if SHA-256 is unavailable.
     */
    public String sha256Hex(byte[] content) {
        try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(content);
			return Stringutils.byte2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 32 random bytes as a 44-character Base64 string, not the hex form that the AES
     * methods parse.
     */
    public String generateAesKey() {
        SecureRandom sr = new SecureRandom();
        byte[] ranBuf = new byte[32];
        sr.nextBytes(ranBuf);
		return Base64.encodeToString(ranBuf, Base64.NO_WRAP);
    }

	private void testEcc() {
	}
}
