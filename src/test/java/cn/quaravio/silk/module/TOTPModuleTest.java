/*
 * Drives the one-time-code native module through the same bridge registration the app uses. Each
 * promise outcome lands in a Settled, so a test reads either its value or its rejection code.
 * setUp picks the module out of its package by its JavaScript name. Each password test then calls
 * a generate method and feeds the returned map back into the matching open method, to show the
 * password can be rebuilt from those pieces.
 */
package cn.quaravio.silk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.quaravio.silk.JsSide.Settled;
import cn.quaravio.silk.module.module_package.TOTPManagerPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of "OTPGeneratorModule", called as the JavaScript side calls them. */
@RunWith(RobolectricTestRunner.class)
public class TOTPModuleTest {
    /** A lock serial number (hex), the lock's key and a Base64 16-byte AES key (the platform's). */
    private static final String LOCK_SN = "A1B2C3D4E5F6";
    private static final String AES_KEY = "AAECAwQFBgcICQoLDA0ODw==";

    private TOTPModule module;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NativeModule registered = null;
        // Every module is checked rather than the first, so the match is by the name JavaScript
        // uses; if several matched, the last one would win.
        for (NativeModule m : new TOTPManagerPackage().createNativeModules(context)) {
            if ("OTPGeneratorModule".equals(m.getName())) {
                registered = m;
            }
        }
        module = (TOTPModule) registered;
    }

    @Test
    public void generateOTPForCounterGivesTheHotpCode() {
        Settled r = new Settled();
        // RFC 4226 appendix D: secret "12345678901234567890", counter 1, HMAC-SHA1, 6 digits.
        module.generateOTPForCounter(1, "12345678901234567890", "HmacSHA1", 6, r);
        assertEquals("287082", r.value);
    }

    @Test
    public void tempPwdIsRebuiltFromWhatGenerateReturns() {
        Settled generated = new Settled();
        // The resolved map carries tempPwd plus the pieces c, randomB, d and e that the open call
        // takes back in.
        module.generateTempPwd(LOCK_SN, "123456", 4, 60, "2024-03-05 10:30", "2000-01-01 00:00", 3, 1, false, generated);
        ReadableMap map = (ReadableMap) generated.value;
        String tempPwd = map.getString("tempPwd");
        assertTrue(tempPwd, tempPwd.matches("\\d{8}"));

        Settled opened = new Settled();
        // Only the lock serial, the key and the returned pieces go back in, so an equal result
        // shows those pieces are enough to rebuild the same password.
        module.openCompletePassword(LOCK_SN, "123456", map.getString("c"), map.getInt("randomB"), map.getInt("d"), map.getString("e"), false, opened);
        assertEquals(tempPwd, opened.value);

        // An empty key gives no HMAC key: the code is refused.
        Settled empty = new Settled();
        // This call passes 4 for randomB instead of the returned value; the assertions only check
        // that the promise was rejected with the method's name as code and no value.
        module.openCompletePassword("", "123456", map.getString("c"), 4, map.getInt("d"), map.getString("e"), false, empty);
        assertNull(empty.value);
        assertEquals("openCompletePassword", empty.code);
    }

    @Test
    public void generalTempPwdIsRebuiltFromWhatGenerateReturns() {
        Settled generated = new Settled();
        module.generateTempPwdGeneral(LOCK_SN, "123456", 4, 60, "2024-03-05 10:30", "2000-01-01 00:00", 3, 1, 5, AES_KEY, generated);
        ReadableMap map = (ReadableMap) generated.value;
        String tempPwd = map.getString("tempPwd");
        // A 12-digit password starting with 05 is expected here; the same 5 and AES_KEY go to both
        // the generate and the open call, so both sides use matching settings.
        assertTrue(tempPwd, tempPwd.matches("05\\d{10}"));

        Settled opened = new Settled();
        module.openCompletePasswordGeneral(LOCK_SN, "123456", map.getString("c"), map.getInt("randomB"), map.getInt("d"), map.getString("e"), 5, AES_KEY, opened);
        assertEquals(tempPwd, opened.value);
    }
}
