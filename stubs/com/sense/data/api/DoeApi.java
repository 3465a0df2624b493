/* Stand-in for the DOE SDK com.sense.data.api.DoeApi (the maker's own SDK with a native key store, not
 * served here): a small working replacement written from the app's callers (cipher/DoeUtils,
 * cipher/T0DoeUtils), doing the real crypto with BouncyCastle; see README "Stand-ins". */
package com.sense.data.api;

import com.sense.data.api.bean.RetAuthKeyLabel;
import com.sense.data.api.bean.RetAuthKeyToken;
import com.sense.data.api.bean.RetDecResult;
import com.sense.data.api.bean.RetEncResult;
import com.sense.data.api.bean.RetPublicKey;
import com.sense.data.api.bean.RetSessionId;
import com.sense.data.api.bean.RetSignResult;
import com.sense.data.api.bean.RetUserLabel;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The DOE key store. JniDoeInit binds it to a working folder, where the keys are kept by label
 * (doe_keystore.properties); JniDoeEstablishSession opens a session from a ticket, and every key
 * call needs an open session. A user key has an SM2 part (SM2 sign/decrypt) and an ECC P-256 part
 * (ECDSA SHA-256 signatures in DER, ECIES encryption); an auth key is an SM2 key made under a user
 * key, which decrypts only with a licence that the user key signed. Data crosses this API as
 * Base64, public keys as Base64 X.509 SubjectPublicKeyInfo (a bare 65-byte point is accepted too).
 * The cloud part of the SDK (backups, restore codes, keys that an agent pre-created) is kept in
 * this process; a restore code that the cloud would send by SMS is appended to doe_sms_outbox in
 * the working folder. Each call is logged, a line each, in DOE/log/doe_yyyyMMdd.log there, where the
 * app looks for the SDK's log. Return codes: 0 on success, else one of the DOE_ERR_* values.
 */
public class DoeApi {
    public static final int DOE_OK = 0;
    public static final int DOE_ERR_PARAM = 0x1001;
    public static final int DOE_ERR_NOT_INIT = 0x1002;
    public static final int DOE_ERR_SESSION = 0x1003;
    public static final int DOE_ERR_KEY_NOT_FOUND = 0x1004;
    public static final int DOE_ERR_NO_ECC_KEY = 0x1005;
    public static final int DOE_ERR_DECRYPT = 0x1006;
    public static final int DOE_ERR_VERIFY = 0x1007;
    public static final int DOE_ERR_NO_BACKUP = 0x1008;
    public static final int DOE_ERR_RESTORE_CODE = 0x1009;
    public static final int DOE_ERR_PASSWORD = 0x100A;
    public static final int DOE_ERR_LICENSE = 0x100B;
    public static final int DOE_ERR_IO = 0x100C;

    private static final String KEY_FILE = "doe_keystore.properties";
    private static final String OUTBOX_FILE = "doe_sms_outbox";
    private static final String LOG_DIR = "DOE/log";
    private static final int DEFAULT_CODE_LEN = 6;

    private static final ECNamedDomainParameters ECC = domain(SECObjectIdentifiers.secp256r1,
            CustomNamedCurves.getByOID(SECObjectIdentifiers.secp256r1));
    private static final ECNamedDomainParameters SM2 = domain(GMObjectIdentifiers.sm2p256v1,
            GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A key in the store: the SM2 part always, the ECC part for user keys that have one. */
    private static final class StoredKey {
        BigInteger sm2;
        BigInteger ecc;
        boolean preCreated;
        String owner; // auth keys: the user key they were made under

        StoredKey copy() {
            StoredKey k = new StoredKey();
            k.sm2 = sm2;
            k.ecc = ecc;
            k.preCreated = preCreated;
            k.owner = owner;
            return k;
        }
    }

    /** A user key backed up to the cloud. */
    private static final class Backup {
        StoredKey key;
        String[] phones;
        String pendingCode;
    }

    /** A user key that an agent pre-created in the cloud, handed out against a password. */
    private static final class PreCreated {
        StoredKey key;
        byte[] passwordHash;
        String userCode;
    }

    private static File workDir;
    private static final Map<String, StoredKey> userKeys = new HashMap<>();
    private static final Map<String, StoredKey> authKeys = new HashMap<>();
    private static final Set<Integer> sessions = new HashSet<>();
    private static final Map<String, Backup> cloudBackups = new HashMap<>();
    private static final Map<String, PreCreated> cloudPreCreated = new HashMap<>();

    private DoeApi() {
    }

    // ---- environment and sessions ----

    public static synchronized int JniDoeInit(String workPath) {
        if (isEmpty(workPath)) {
            return DOE_ERR_PARAM;
        }
        File dir = new File(workPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return DOE_ERR_IO;
        }
        userKeys.clear();
        authKeys.clear();
        // Opened again on the folder it holds (both modules open "/doe"), its sessions stay open.
        if (!dir.equals(workDir)) {
            sessions.clear();
        }
        workDir = dir;
        log("JniDoeInit", workPath);
        return load();
    }

    public static synchronized int JniDoeEstablishSession(String ticket, RetSessionId ret) {
        log("JniDoeEstablishSession", "");
        if (workDir == null) {
            return DOE_ERR_NOT_INIT;
        }
        if (isEmpty(ticket) || ret == null) {
            return DOE_ERR_PARAM;
        }
        int id;
        do {
            id = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        } while (sessions.contains(id));
        sessions.add(id);
        ret.sessionId = id;
        return DOE_OK;
    }

    // ---- user keys ----

    public static synchronized int JniDoeCreateEccUserKey(int session, int curveType, RetUserLabel ret) {
        log("JniDoeCreateEccUserKey", "session " + session);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        if (curveType != 0 || ret == null) {
            return DOE_ERR_PARAM;
        }
        StoredKey key = new StoredKey();
        key.sm2 = newPrivate(SM2);
        key.ecc = newPrivate(ECC);
        String label = "uk" + newId();
        userKeys.put(label, key);
        ret.userKeyLabel = label;
        return save();
    }

    /** Imports an ECC P-256 key pair (Base64 of the 32-byte private value and of the public key). */
    public static synchronized int JniDoeImportEccUserKey(int session, String strPriKey, String strPubKey,
                                                          int curveType, RetUserLabel ret) {
        log("JniDoeImportEccUserKey", "session " + session);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        if (curveType != 0 || ret == null || isEmpty(strPriKey) || isEmpty(strPubKey)) {
            return DOE_ERR_PARAM;
        }
        BigInteger d;
        ECPublicKeyParameters pub;
        try {
            d = new BigInteger(1, Base64.decode(strPriKey));
            pub = parsePublic(strPubKey, ECC);
        } catch (Exception e) {
            return DOE_ERR_PARAM;
        }
        if (d.signum() <= 0 || d.compareTo(ECC.getN()) >= 0
                || !ECC.getG().multiply(d).normalize().equals(pub.getQ().normalize())) {
            return DOE_ERR_PARAM;
        }
        StoredKey key = new StoredKey();
        key.sm2 = newPrivate(SM2);
        key.ecc = d;
        String label = "uk" + newId();
        userKeys.put(label, key);
        ret.userKeyLabel = label;
        return save();
    }

    public static synchronized int JniDoeCheckUserKeyState(int session, String userKeyLabel) {
        log("JniDoeCheckUserKeyState", "session " + session + " label " + userKeyLabel);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        return userKeys.containsKey(userKeyLabel) ? DOE_OK : DOE_ERR_KEY_NOT_FOUND;
    }

    public static synchronized int JniDoeGetPublicKey(int session, String userKeyLabel, RetPublicKey ret) {
        log("JniDoeGetPublicKey", "session " + session + " label " + userKeyLabel);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        StoredKey key = userKeys.get(userKeyLabel);
        if (key == null) {
            return DOE_ERR_KEY_NOT_FOUND;
        }
        ret.strSm2PubKey = publicKeyString(key.sm2, SM2);
        ret.strEccPubKey = key.ecc == null ? "" : publicKeyString(key.ecc, ECC);
        return DOE_OK;
    }

    /** ECDSA with SHA-256 over the decoded data; the signature is DER. */
    public static synchronized int JniDoeEccSignData(int session, String userKeyLabel, String data, RetSignResult ret) {
        log("JniDoeEccSignData", "session " + session + " label " + userKeyLabel);
        StoredKey key = eccKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        byte[] message = decode(data);
        if (message == null) {
            return DOE_ERR_PARAM;
        }
        DSADigestSigner signer = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(key.ecc, ECC), RANDOM));
        signer.update(message, 0, message.length);
        ret.sign = Base64.toBase64String(signer.generateSignature());
        return DOE_OK;
    }

    /** ECIES to the key's ECC part: ephemeral point (65) || nonce (12) || AES-GCM cipher text and tag. */
    public static synchronized int JniDoeEccEncryptData(int session, String userKeyLabel, String data, RetEncResult ret) {
        log("JniDoeEccEncryptData", "session " + session + " label " + userKeyLabel);
        StoredKey key = eccKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        byte[] plain = decode(data);
        if (plain == null) {
            return DOE_ERR_PARAM;
        }
        ECPublicKeyParameters pub = new ECPublicKeyParameters(ECC.getG().multiply(key.ecc).normalize(), ECC);
        BigInteger ephemeral = newPrivate(ECC);
        byte[] v = ECC.getG().multiply(ephemeral).normalize().getEncoded(false);
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        try {
            byte[] body = gcm(true, eciesKey(new ECPrivateKeyParameters(ephemeral, ECC), pub, v), nonce, plain);
            ret.cipherData = Base64.toBase64String(Arrays.concatenate(v, nonce, body));
            return DOE_OK;
        } catch (Exception e) {
            return DOE_ERR_PARAM;
        }
    }

    public static synchronized int JniDoeEccDecryptData(int session, String userKeyLabel, String cipher, RetDecResult ret) {
        log("JniDoeEccDecryptData", "session " + session + " label " + userKeyLabel);
        StoredKey key = eccKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        byte[] all = decode(cipher);
        if (all == null || all.length < 65 + 12 + 16) {
            return DOE_ERR_PARAM;
        }
        try {
            byte[] v = Arrays.copyOfRange(all, 0, 65);
            byte[] nonce = Arrays.copyOfRange(all, 65, 77);
            ECPublicKeyParameters ephemeral = new ECPublicKeyParameters(ECC.getCurve().decodePoint(v), ECC);
            byte[] plain = gcm(false, eciesKey(new ECPrivateKeyParameters(key.ecc, ECC), ephemeral, v), nonce,
                    Arrays.copyOfRange(all, 77, all.length));
            ret.plainData = Base64.toBase64String(plain);
            return DOE_OK;
        } catch (Exception e) {
            return DOE_ERR_DECRYPT;
        }
    }

    /** SM2 signature (SM3, default user id) over the decoded data; the signature is r || s, 64 bytes. */
    public static synchronized int JniDoeSM2UserKeySignData(int session, String userKeyLabel, String data, RetSignResult ret) {
        log("JniDoeSM2UserKeySignData", "session " + session + " label " + userKeyLabel);
        StoredKey key = userKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        byte[] message = decode(data);
        if (message == null) {
            return DOE_ERR_PARAM;
        }
        ret.sign = Base64.toBase64String(sm2Sign(key.sm2, message));
        return DOE_OK;
    }

    public static synchronized int JniDoeSM2UserKeyDecryptData(int session, String userKeyLabel, String cipher, RetDecResult ret) {
        log("JniDoeSM2UserKeyDecryptData", "session " + session + " label " + userKeyLabel);
        StoredKey key = userKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        return sm2Decrypt(key.sm2, cipher, ret);
    }

    // ---- backup and restore ----

    /** Backs the user key up to the cloud for the given phone numbers (lengths as the C API takes them). */
    public static synchronized int JniDoeBackupUserKey(int session, String userKeyLabel, String[] phoneNums, int[] phoneLens) {
        log("JniDoeBackupUserKey", "session " + session + " label " + userKeyLabel);
        StoredKey key = userKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        if (phoneNums == null || phoneNums.length == 0 || phoneLens == null || phoneLens.length != phoneNums.length) {
            return DOE_ERR_PARAM;
        }
        for (int i = 0; i < phoneNums.length; i++) {
            if (isEmpty(phoneNums[i]) || phoneLens[i] != phoneNums[i].length()) {
                return DOE_ERR_PARAM;
            }
        }
        Backup backup = new Backup();
        backup.key = key.copy();
        backup.phones = phoneNums.clone();
        cloudBackups.put(userKeyLabel, backup);
        return DOE_OK;
    }

    /**
     * The cloud issues a restore code for a backed-up key and sends it to the given phone (all the
     * backup's phones when none is given); codeLen 0 means the default length.
     */
    public static synchronized int JniDoeGenUserKeyRestoreCode(int session, String userKeyLabel, String phoneNum, int codeLen) {
        log("JniDoeGenUserKeyRestoreCode", "session " + session + " label " + userKeyLabel);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        if (isEmpty(userKeyLabel) || codeLen < 0) {
            return DOE_ERR_PARAM;
        }
        Backup backup = cloudBackups.get(userKeyLabel);
        if (backup == null) {
            return DOE_ERR_NO_BACKUP;
        }
        String[] to = backup.phones;
        if (!isEmpty(phoneNum)) {
            if (!java.util.Arrays.asList(backup.phones).contains(phoneNum)) {
                return DOE_ERR_PARAM;
            }
            to = new String[]{phoneNum};
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < (codeLen == 0 ? DEFAULT_CODE_LEN : codeLen); i++) {
            code.append(RANDOM.nextInt(10));
        }
        try (Writer out = new FileWriter(new File(workDir, OUTBOX_FILE), true)) {
            for (String phone : to) {
                out.write(phone + " " + userKeyLabel + " " + code + "\n");
            }
        } catch (IOException e) {
            return DOE_ERR_IO;
        }
        backup.pendingCode = code.toString();
        return DOE_OK;
    }

    public static synchronized int JniDoeRestoreUserKey(int session, String userKeyLabel, String code) {
        log("JniDoeRestoreUserKey", "session " + session + " label " + userKeyLabel);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        Backup backup = userKeyLabel == null ? null : cloudBackups.get(userKeyLabel);
        if (backup == null) {
            return DOE_ERR_NO_BACKUP;
        }
        if (backup.pendingCode == null || !backup.pendingCode.equals(code)) {
            return DOE_ERR_RESTORE_CODE;
        }
        backup.pendingCode = null;
        userKeys.put(userKeyLabel, backup.key.copy());
        return save();
    }

    /**
     * The agent's step, on the cloud's side (not part of the app): pre-creates a user key under the
     * label and binds it to the password and user code that the user restores it with.
     */
    public static synchronized void agentPreCreateUserKey(String userKeyLabel, String password, String userCode) {
        PreCreated pre = new PreCreated();
        pre.key = new StoredKey();
        pre.key.sm2 = newPrivate(SM2);
        pre.key.preCreated = true;
        pre.passwordHash = sha256(password);
        pre.userCode = userCode;
        cloudPreCreated.put(userKeyLabel, pre);
    }

    /**
     * Fetches a user key that an agent pre-created in the cloud (agentPreCreateUserKey) with its
     * password and user code; a label that no agent pre-created is refused.
     */
    public static synchronized int JniDoeRestorePreCreationUserKeyByPassword(int session, String password,
                                                                            String userKeyLabel, String userCode) {
        log("JniDoeRestorePreCreationUserKeyByPassword", "session " + session + " label " + userKeyLabel);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        if (isEmpty(password) || isEmpty(userKeyLabel) || isEmpty(userCode)) {
            return DOE_ERR_PARAM;
        }
        PreCreated pre = cloudPreCreated.get(userKeyLabel);
        if (pre == null) {
            return DOE_ERR_KEY_NOT_FOUND;
        }
        if (!MessageDigest.isEqual(pre.passwordHash, sha256(password)) || !pre.userCode.equals(userCode)) {
            return DOE_ERR_PASSWORD;
        }
        StoredKey local = userKeys.get(userKeyLabel);
        StoredKey key = pre.key.copy();
        if (local != null && local.preCreated) {
            key.ecc = local.ecc;
        }
        userKeys.put(userKeyLabel, key);
        return save();
    }

    /** Gives a pre-created user key its ECC part (kept when it already has one). */
    public static synchronized int JniDoeCreatePreCreationUserKeyEccKey(int session, String userKeyLabel, int curveType) {
        log("JniDoeCreatePreCreationUserKeyEccKey", "session " + session + " label " + userKeyLabel);
        StoredKey key = userKey(session, userKeyLabel);
        if (key == null) {
            return lastError;
        }
        if (!key.preCreated || curveType != 0) {
            return DOE_ERR_PARAM;
        }
        if (key.ecc == null) {
            key.ecc = newPrivate(ECC);
        }
        return save();
    }

    // ---- auth keys and licences ----

    public static synchronized int JniDoeCreateAuthKey(int session, String userKeyLabel, RetAuthKeyLabel ret) {
        log("JniDoeCreateAuthKey", "session " + session + " label " + userKeyLabel);
        StoredKey owner = userKey(session, userKeyLabel);
        if (owner == null) {
            return lastError;
        }
        StoredKey key = new StoredKey();
        key.sm2 = newPrivate(SM2);
        key.owner = userKeyLabel;
        String label = "ak" + newId();
        authKeys.put(label, key);
        ret.authKeyLabel = label;
        return save();
    }

    public static synchronized int JniDoeGetAuthKeyPubKey(int session, String authKeyLabel, RetPublicKey ret) {
        log("JniDoeGetAuthKeyPubKey", "session " + session + " label " + authKeyLabel);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        StoredKey key = authKeys.get(authKeyLabel);
        if (key == null) {
            return DOE_ERR_KEY_NOT_FOUND;
        }
        ret.strSm2PubKey = publicKeyString(key.sm2, SM2);
        ret.strEccPubKey = "";
        return DOE_OK;
    }

    /**
     * The user key licenses one of its auth keys (authInfo: the auth key's label). The licence is
     * Base64(userKeyLabel "|" authKeyLabel) "." Base64(the user key's SM2 signature over that).
     */
    public static synchronized int JniDoeIssueAuthKeyLicense(int session, String userKeyLabel, String authInfo,
                                                             RetAuthKeyToken ret) {
        log("JniDoeIssueAuthKeyLicense", "session " + session + " label " + userKeyLabel);
        StoredKey owner = userKey(session, userKeyLabel);
        if (owner == null) {
            return lastError;
        }
        StoredKey auth = authKeys.get(authInfo);
        if (auth == null) {
            return DOE_ERR_KEY_NOT_FOUND;
        }
        if (!userKeyLabel.equals(auth.owner)) {
            return DOE_ERR_LICENSE;
        }
        byte[] payload = (userKeyLabel + "|" + authInfo).getBytes(StandardCharsets.UTF_8);
        ret.authKeyToken = Base64.toBase64String(payload) + "." + Base64.toBase64String(sm2Sign(owner.sm2, payload));
        return DOE_OK;
    }

    public static synchronized int JniDoeAuthKeyDecrypt(int session, String authKeyToken, String cipher, RetDecResult ret) {
        log("JniDoeAuthKeyDecrypt", "session " + session);
        int check = checkSession(session);
        if (check != DOE_OK) {
            return check;
        }
        int dot = authKeyToken == null ? -1 : authKeyToken.indexOf('.');
        byte[] payload = dot < 0 ? null : decode(authKeyToken.substring(0, dot));
        byte[] signature = dot < 0 ? null : decode(authKeyToken.substring(dot + 1));
        if (payload == null || signature == null) {
            return DOE_ERR_LICENSE;
        }
        String[] labels = new String(payload, StandardCharsets.UTF_8).split("\\|", 2);
        StoredKey owner = userKeys.get(labels[0]);
        StoredKey auth = labels.length == 2 ? authKeys.get(labels[1]) : null;
        if (owner == null || auth == null || !labels[0].equals(auth.owner)) {
            return DOE_ERR_LICENSE;
        }
        if (!sm2Verify(new ECPublicKeyParameters(SM2.getG().multiply(owner.sm2).normalize(), SM2), payload, signature)) {
            return DOE_ERR_LICENSE;
        }
        return sm2Decrypt(auth.sm2, cipher, ret);
    }

    // ---- public-key operations (no session) ----

    /** SM2 encryption (C1 || C3 || C2) of the decoded data to the given SM2 public key. */
    public static synchronized int JniDoeSM2PubKeyEncrypt(String strPubKey, String data, RetEncResult ret) {
        log("JniDoeSM2PubKeyEncrypt", "");
        byte[] plain = decode(data);
        if (plain == null || plain.length == 0) {
            return DOE_ERR_PARAM;
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(parsePublic(strPubKey, SM2), RANDOM));
            ret.cipherData = Base64.toBase64String(engine.processBlock(plain, 0, plain.length));
            return DOE_OK;
        } catch (Exception e) {
            return DOE_ERR_PARAM;
        }
    }

    /** 0 when sign (r || s, Base64) is the SM2 signature of the decoded msg under the public key. */
    public static synchronized int JniDoeSM2PubKeyVerify(String strPubKey, String msg, String sign) {
        log("JniDoeSM2PubKeyVerify", "");
        byte[] message = decode(msg);
        byte[] signature = decode(sign);
        ECPublicKeyParameters pub;
        try {
            pub = parsePublic(strPubKey, SM2);
        } catch (Exception e) {
            return DOE_ERR_PARAM;
        }
        if (message == null || signature == null) {
            return DOE_ERR_PARAM;
        }
        return sm2Verify(pub, message, signature) ? DOE_OK : DOE_ERR_VERIFY;
    }

    // ---- helpers ----

    /** Appends a line for a call to the day's log, DOE/log/doe_yyyyMMdd.log in the working folder. */
    private static void log(String call, String args) {
        if (workDir == null) {
            return;
        }
        Date now = new Date();
        File dir = new File(workDir, LOG_DIR);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try (Writer out = new FileWriter(new File(dir, "doe_" + day + ".log"), true)) {
            out.write((new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + call + " " + args).trim() + "\n");
        } catch (IOException e) {
            // the call goes on without its log line
        }
    }

    private static int lastError;

    private static int checkSession(int session) {
        if (workDir == null) {
            return DOE_ERR_NOT_INIT;
        }
        return sessions.contains(session) ? DOE_OK : DOE_ERR_SESSION;
    }

    /** The user key of a label in an open session, or null with lastError set. */
    private static StoredKey userKey(int session, String label) {
        lastError = checkSession(session);
        if (lastError != DOE_OK) {
            return null;
        }
        if (isEmpty(label)) {
            lastError = DOE_ERR_PARAM;
            return null;
        }
        StoredKey key = userKeys.get(label);
        if (key == null) {
            lastError = DOE_ERR_KEY_NOT_FOUND;
        }
        return key;
    }

    private static StoredKey eccKey(int session, String label) {
        StoredKey key = userKey(session, label);
        if (key != null && key.ecc == null) {
            lastError = DOE_ERR_NO_ECC_KEY;
            return null;
        }
        return key;
    }

    private static ECNamedDomainParameters domain(org.bouncycastle.asn1.ASN1ObjectIdentifier oid, X9ECParameters x9) {
        return new ECNamedDomainParameters(oid, x9);
    }

    private static BigInteger newPrivate(ECNamedDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        return ((ECPrivateKeyParameters) pair.getPrivate()).getD();
    }

    private static String publicKeyString(BigInteger d, ECNamedDomainParameters domain) {
        try {
            ECPublicKeyParameters pub = new ECPublicKeyParameters(domain.getG().multiply(d).normalize(), domain);
            return Base64.toBase64String(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub).getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A public key from Base64: X.509 SubjectPublicKeyInfo or a bare point (its last 65 bytes). */
    private static ECPublicKeyParameters parsePublic(String text, ECNamedDomainParameters domain) {
        byte[] encoded = Base64.decode(text);
        if (encoded.length > 65) {
            encoded = Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length);
        }
        return new ECPublicKeyParameters(domain.getCurve().decodePoint(encoded), domain);
    }

    private static byte[] sm2Sign(BigInteger d, byte[] message) {
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, SM2), RANDOM));
            signer.update(message, 0, message.length);
            return signer.generateSignature();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sm2Verify(ECPublicKeyParameters pub, byte[] message, byte[] signature) {
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(false, pub);
            signer.update(message, 0, message.length);
            return signer.verifySignature(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static int sm2Decrypt(BigInteger d, String cipher, RetDecResult ret) {
        byte[] all = decode(cipher);
        if (all == null || all.length == 0) {
            return DOE_ERR_PARAM;
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(d, SM2));
            ret.plainData = Base64.toBase64String(engine.processBlock(all, 0, all.length));
            return DOE_OK;
        } catch (Exception e) {
            return DOE_ERR_DECRYPT;
        }
    }

    /** AES-128 key from KDF2(SHA-256) over V || Z, Z the ECDH shared x coordinate. */
    private static byte[] eciesKey(ECPrivateKeyParameters priv, ECPublicKeyParameters pub, byte[] v) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(priv);
        byte[] z = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), agreement.calculateAgreement(pub));
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
        kdf.init(new KDFParameters(Arrays.concatenate(v, z), null));
        byte[] key = new byte[16];
        kdf.generateBytes(key, 0, key.length);
        return key;
    }

    private static byte[] gcm(boolean encrypt, byte[] key, byte[] nonce, byte[] input) throws Exception {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int n = cipher.processBytes(input, 0, input.length, out, 0);
        n += cipher.doFinal(out, n);
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    private static byte[] decode(String base64) {
        if (isEmpty(base64)) {
            return null;
        }
        try {
            return Base64.decode(base64);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sha256(String text) {
        SHA256Digest digest = new SHA256Digest();
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(in, 0, in.length);
        digest.doFinal(out, 0);
        return out;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---- the key file ----

    private static int load() {
        File file = new File(workDir, KEY_FILE);
        if (!file.exists()) {
            return DOE_OK;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return DOE_ERR_IO;
        }
        for (String name : props.stringPropertyNames()) {
            if (!name.endsWith(".sm2")) {
                continue;
            }
            String label = name.substring(3, name.length() - 4);
            String prefix = name.substring(0, 3);
            StoredKey key = new StoredKey();
            key.sm2 = new BigInteger(props.getProperty(name), 16);
            String ecc = props.getProperty(prefix + label + ".ecc");
            key.ecc = ecc == null ? null : new BigInteger(ecc, 16);
            key.preCreated = props.getProperty(prefix + label + ".pre") != null;
            key.owner = props.getProperty(prefix + label + ".owner");
            ("ak.".equals(prefix) ? authKeys : userKeys).put(label, key);
        }
        return DOE_OK;
    }

    private static int save() {
        Properties props = new Properties();
        store(props, "uk.", userKeys);
        store(props, "ak.", authKeys);
        try (OutputStream out = new FileOutputStream(new File(workDir, KEY_FILE))) {
            props.store(out, "DOE key store");
            return DOE_OK;
        } catch (IOException e) {
            return DOE_ERR_IO;
        }
    }

    private static void store(Properties props, String prefix, Map<String, StoredKey> keys) {
        for (Map.Entry<String, StoredKey> entry : keys.entrySet()) {
            StoredKey key = entry.getValue();
            String name = prefix + entry.getKey();
            props.setProperty(name + ".sm2", key.sm2.toString(16));
            if (key.ecc != null) {
                props.setProperty(name + ".ecc", key.ecc.toString(16));
            }
            if (key.preCreated) {
                props.setProperty(name + ".pre", "1");
            }
            if (key.owner != null) {
                props.setProperty(name + ".owner", key.owner);
            }
        }
    }
}
