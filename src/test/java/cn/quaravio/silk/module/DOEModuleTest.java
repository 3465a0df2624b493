/*
 * Drives DOEModule's React Native methods the way the JavaScript side would: each call gets a
 * Settled promise, and the test reads the map it resolves with. setUp finds the module among those
 * DOEPackage creates, initialises the DOE, opens a session and creates a user key that the tests
 * reuse. A resolved map carries "code", which is 0 on success, and "data", while failed argument
 * checks reject with code "-2". Tests cover user-key signing and encryption, auth keys opened by
 * licences, restoring pre-created keys, and unknown sessions.
 */
package cn.quaravio.silk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import cn.quaravio.silk.JsSide.Settled;
import cn.quaravio.silk.module.module_package.DOEPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.sense.data.api.DoeApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

/** "DOEModule", the DOE user key, its auth keys and licences, as the JavaScript side calls them. */
@RunWith(RobolectricTestRunner.class)
public class DOEModuleTest {
    private DOEModule module;
    private String session;
    private String userKey;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The package may create several modules; the one named "DOEModule" is kept.
        for (NativeModule m : new DOEPackage().createNativeModules(context)) {
            if ("DOEModule".equals(m.getName())) {
                module = (DOEModule) m;
            }
        }
        assertNotNull(module);
        // The order is init, then session, then user key, since later calls take the session id
        // and key label from earlier results.
        assertEquals(0, code(call(p -> module.doeInit("/doe", p))));
        ReadableMap opened = call(p -> module.createSession("user-2002", p));
        assertEquals(0, code(opened));
        // The session id comes back in "data" and is passed to every later call.
        session = opened.getString("data");
        ReadableMap created = call(p -> module.createUserKey(session, p));
        assertEquals(0, code(created));
        userKey = created.getString("data");
    }

    @Test
    public void userKeySignsAndDecryptsWithItsSm2Key() {
        assertEquals(0, code(call(p -> module.checkUserKeyLabelState(session, userKey, p))));
        // An unknown label resolves with a non-zero code rather than rejecting the promise.
        assertNotEquals(0, code(call(p -> module.checkUserKeyLabelState(session, "no-such-key", p))));
        String pub = call(p -> module.getUserPubKey(session, userKey, p)).getString("data");

        // Plain text is signed in the charset given; the signature checks against the text's bytes.
        ReadableMap signed = call(p -> module.signDataWithUserKey(session, "开门 0815", userKey, false, "GBK", p));
        assertEquals(0, code(signed));
        String sign = signed.getString("data");
        // An SM2 signature decodes to 64 bytes: the r and s values of 32 bytes each.
        assertEquals(64, Base64.decode(sign, Base64.NO_WRAP).length);
        // Verification takes Base64 of the GBK bytes, the same bytes that were signed.
        String message = b64(bytes("开门 0815", "GBK"));
        assertEquals(0, code(call(p -> module.verifySignWithPublicKey(session, pub, message, sign, p))));
        String other = b64(bytes("开门 0816", "GBK"));
        // Changing the last character makes verification return a non-zero code.
        assertNotEquals(0, code(call(p -> module.verifySignWithPublicKey(session, pub, other, sign, p))));

        // Plain data goes in as Base64 of its bytes, and the ciphertext comes back in "data".
        ReadableMap encrypted = call(p -> module.encryptDataWithPublicKey(session, pub, b64(bytes("锁 7", "UTF-8")), p));
        assertEquals(0, code(encrypted));
        ReadableMap decrypted = call(p -> module.decryptDataWithUserKey(session, encrypted.getString("data"), userKey, p));
        // Decryption returns Base64, so the result is compared with the encoded input, not with
        // the text.
        assertEquals(b64(bytes("锁 7", "UTF-8")), decrypted.getString("data"));
    }

    @Test
    public void authKeyDecryptsOnlyWithALicenceOfItsUserKey() {
        // The auth key is made under the user key; its own public key encrypts data that only a
        // licence can open.
        String authKey = call(p -> module.createAuthKey(session, userKey, p)).getString("data");
        ReadableMap pub = call(p -> module.getAuthKeyPublicKey(session, authKey, p));
        assertEquals(0, code(pub));
        String cipher = call(p -> module.encryptDataWithPublicKey(session, pub.getString("data"), b64(new byte[]{1, 2, 3}), p))
                .getString("data");
        // The licence is a token issued by the user key for this auth key.
        ReadableMap licence = call(p -> module.issueAuthKeyLicense(session, authKey, userKey, p));
        assertEquals(0, code(licence));
        String token = licence.getString("data");
        ReadableMap plain = call(p -> module.decryptDataWithAuthKey(session, token, cipher, p));
        assertEquals(0, code(plain));
        assertEquals(b64(new byte[]{1, 2, 3}), plain.getString("data"));

        // A licence whose signature was changed, or one from another user key, does not open it.
        String forged = token.substring(0, token.indexOf('.') + 1) + b64(new byte[64]);
        assertNotEquals(0, code(call(p -> module.decryptDataWithAuthKey(session, forged, cipher, p))));
        // A second user key did not create this auth key, so it cannot issue the auth key's
        // licence.
        String otherUser = call(p -> module.createUserKey(session, p)).getString("data");
        assertNotEquals(0, code(call(p -> module.issueAuthKeyLicense(session, authKey, otherUser, p))));
    }

    @Test
    public void userKeyIsBackedUpAndPreCreatedKeysNeedTheirPassword() {
        // The backup takes two numbers joined by a comma.
        assertEquals(0, code(call(p -> module.backupUserKey(session, "13800000000,13900000000", userKey, p))));
        // The label is unique to this run through System.nanoTime, so no key has it yet.
        String label = "pre-" + System.nanoTime();
        // Only a key that the agent pre-created in the cloud is restored: an ordinary key stays as it is.
        assertNotEquals(0, code(call(p -> module.restoreUserKeyWithPWD(session, "ticket-1", "pwd-1", label, p))));
        String pub = call(p -> module.getUserPubKey(session, userKey, p)).getString("data");
        // Restoring the ordinary user key is refused, and its public key stays the same.
        assertNotEquals(0, code(call(p -> module.restoreUserKeyWithPWD(session, "ticket-1", "pwd-1", userKey, p))));
        assertEquals(pub, call(p -> module.getUserPubKey(session, userKey, p)).getString("data"));
        // Pre-creates a key under this label, ticket and password.
        DoeApi.agentPreCreateUserKey(label, "ticket-1", "pwd-1");
        assertEquals(0, code(call(p -> module.restoreUserKeyWithPWD(session, "ticket-1", "pwd-1", label, p))));
        assertEquals(0, code(call(p -> module.checkUserKeyLabelState(session, label, p))));
        // A second restore with the same password also succeeds, while a different password is
        // refused.
        assertEquals(0, code(call(p -> module.restoreUserKeyWithPWD(session, "ticket-1", "pwd-1", label, p))));
        assertNotEquals(0, code(call(p -> module.restoreUserKeyWithPWD(session, "ticket-1", "pwd-2", label, p))));
        // A session the DOE never opened is refused by the DOE.
        assertNotEquals(0, code(call(p -> module.createAuthKey("12345", userKey, p))));
        // Session "12345" was never opened, so each call resolves with a non-zero code.
        assertNotEquals(0, code(call(p -> module.createUserKey("12345", p))));
        assertNotEquals(0, code(call(p -> module.checkUserKeyLabelState("12345", userKey, p))));
    }

    @Test
    public void missingArgumentsAreRejectedBeforeTheDoe() {
        // Each call leaves one argument empty or null and is rejected with "-2"; the empty
        // argument differs from call to call.
        for (Call c : new Call[]{
                p -> module.doeInit("", p),
                p -> module.createSession(null, p),
                p -> module.signDataWithUserKey("", "data", userKey, true, "UTF-8", p),
                p -> module.decryptDataWithUserKey(session, "", userKey, p),
                p -> module.backupUserKey(session, "", userKey, p),
                p -> module.issueAuthKeyLicense(session, "", userKey, p),
                p -> module.verifySignWithPublicKey(session, "pub", "msg", "", p)}) {
            // A fresh Settled for each call, so a code from an earlier call cannot carry over.
            Settled r = new Settled();
            c.run(r);
            assertEquals("-2", r.code);
        }
    }

    // ---- helpers ----

    private interface Call {
        /**
         * Lets a test pass a module call as a lambda that takes the promise.
         */
        void run(Promise p);
    }

    private static ReadableMap call(Call c) {
        Settled r = new Settled();
        c.run(r);
        // A rejected promise leaves value null, and the assertion message then shows its code.
        assertNotNull("rejected: " + r.code, r.value);
        return (ReadableMap) r.value;
    }

    /**
     * Reads the numeric status, which is 0 for success in every check above.
     */
    private static int code(ReadableMap map) {
        return map.getInt("code");
    }

    private static String b64(byte[] data) {
        // NO_WRAP gives a single line with no breaks, the form in which data strings are compared
        // here.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] bytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }
}
