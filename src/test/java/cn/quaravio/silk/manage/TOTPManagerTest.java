package cn.quaravio.silk.manage;

import static org.junit.Assert.assertEquals;

import cn.quaravio.silk.JsSide.Settled;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The rules the temporary passwords rest on: HOTP codes, the password layout and its fields. */
@RunWith(RobolectricTestRunner.class)
public class TOTPManagerTest {
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void responseCodesMatchRfc4226() throws Exception {
        String secret = "12345678901234567890";
        String[] expected = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals(expected[counter], TOTPManager.getInstance().generateResponseCode(secret, "HmacSHA1", counter, 6));
        }
    }

    @Test
    public void tempPwdInterleavesCodeAndFields() {
        assertEquals("17232450", TOTPManager.getInstance().assembleTempPwd("12345", 7, 2, 0));

        // 2000-01-01 was a Saturday (week bits "011"), with the open flag: extend 0b0111 = 7.
        // Two hours after the base time in steps of 60 minutes: counter 2.
        Settled r = new Settled();
        TOTPManager.getInstance().generateTempPwd("A1B2C3D4E5F6", "123456", 5, 60,
                "2000-01-01 02:00", "2000-01-01 00:00", 3, 1, false, r);
        ReadableMap map = (ReadableMap) r.value;
        long c = (7L << 28 | 3L << 24 | 2L) ^ 0x05050505L;
        assertEquals(String.valueOf(c), map.getString("c"));
        assertEquals(8, map.getInt("d"));           // 5 + 3
        assertEquals("2", map.getString("e"));      // 5 + 7 - 10
        String pwd = map.getString("tempPwd");
        assertEquals("5", pwd.substring(1, 2));
        assertEquals("8", pwd.substring(4, 5));
        assertEquals("2", pwd.substring(7, 8));
    }

    @Test
    public void generalPwdAddsTheKeysLastFourBytes() throws Exception {
        // Two keys that differ only in their last four bytes: the HMAC key is the same, and the
        // second adds 1 (those bytes read little-endian) to the ten digits after the prefix.
        String key0 = "AAECAwQFBgcICQoLAAAAAA==";   // 00..0b 00 00 00 00
        String key1 = "AAECAwQFBgcICQoLAQAAAA==";   // 00..0b 01 00 00 00
        Settled r0 = new Settled();
        Settled r1 = new Settled();
        TOTPGeneralManager.getInstance().openCompletePassword("A1B2C3D4E5F6", "123456", 2, 5, 8, 2, 7, key0, r0);
        TOTPGeneralManager.getInstance().openCompletePassword("A1B2C3D4E5F6", "123456", 2, 5, 8, 2, 7, key1, r1);
        String pwd0 = (String) r0.value;
        String pwd1 = (String) r1.value;
        assertEquals("07", pwd0.substring(0, 2));
        assertEquals("582", pwd0.substring(9));     // seven code digits, then B, d, e
        assertEquals(Long.parseLong(pwd0.substring(2)) + 1, Long.parseLong(pwd1.substring(2)));
    }
}
