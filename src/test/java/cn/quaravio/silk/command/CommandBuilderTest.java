/*
 * Runs byte arrays, built by hand or by CommandBuilder's own build methods, back through its parse
 * and apply methods, so each round trip pins a layout that both directions share. Answers from the
 * lock are simulated by putting two result-code bytes in front of a built command with the concat
 * helper. The styles helper builds a LockInfo that sets only the open-style flags. Several checks
 * also go through FileUtils.hexToBytes and LockInfoUtils conversions.
 */
package cn.quaravio.silk.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.quaravio.silk.bean.Hotspot;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.LockInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The manage protocol's rules: a 2-byte little-endian result code first in every answer, the lock
 * details' layout, what a switch command carries and how the lock's echo is taken back, user and
 * key records both ways, and the date's byte order.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandBuilderTest {

    @Test
    public void everyAnswerStartsWithALittleEndianResultCode() {
        // 0xB0 + 0x0C * 256 = 176 + 3072 = 3248: the low byte comes first, and the trailing 9 is
        // ignored.
        assertEquals(3248, CommandBuilder.parseCode(new byte[]{(byte) 0xB0, 0x0C, 9}));
        // parseRetCode reads a single byte as unsigned: 181, not -75.
        assertEquals(181, CommandBuilder.parseRetCode(new byte[]{(byte) 181}));
        // A null answer gives status 0 instead of throwing.
        assertEquals(0, CommandBuilder.parseStatus(null));
        // The code is stored under "RetCode". keyExit is added only when a third byte follows the
        // two-byte code.
        assertEquals(Integer.valueOf(106), CommandBuilder.parseResult(new byte[]{106, 0}).get("RetCode"));
        assertFalse(CommandBuilder.parseResult(new byte[]{0, 0}).containsKey("keyExit"));
        assertEquals(Integer.valueOf(2), CommandBuilder.parseResult(new byte[]{0, 0, 2}).get("keyExit"));
        // The six bytes after the code become the serial in upper-case hex. With fewer than six
        // bytes, the serial is empty.
        assertEquals("A1B2C3D4E5F6", CommandBuilder.parseLockSn(FileUtils.hexToBytes("0000A1B2C3D4E5F6")));
        assertEquals("", CommandBuilder.parseLockSn(new byte[]{0, 0, 1}));
    }

    @Test
    public void lockDetailsAreReadFromTheirPlaces() {
        // The sample the guide's debug button shows.
        LockInfo lockInfo = CommandBuilder.parseLockInfo(FileUtils.hexToBytes("000020060a1e04e207002001800d0000da0b0000c1"
                + "000f1205138d140000ff05138d140000406401a74a1f02050b53454b455973696c6b6e6574776f726b"));
        // The serial, battery, version and flags are each pinned to the value the sample gives, so
        // a shifted offset shows up here.
        assertEquals("05138D140000", lockInfo.getLockSn());
        assertEquals(100, lockInfo.getBattery());
        assertEquals("V15.18", lockInfo.getCurrentVersion());
        assertFalse(lockInfo.isInitSet());
        // A mix of true and false across the flags catches two flags being read from swapped
        // places.
        assertTrue(lockInfo.isWifiEnable() && lockInfo.isOpenUserPwd() && lockInfo.isFingerEnable() && lockInfo.isCardEnable());
        assertFalse(lockInfo.isOpenSound() || lockInfo.isPhoneEnable());
        // The name and password are read as text into a Hotspot attached to the lock.
        assertEquals("SEKEY", lockInfo.getHotspot().getHotSpotName());
        assertEquals("silknetwork", lockInfo.getHotspot().getHotSpotPwd());
        TimeXone time = lockInfo.getTimeZone();
        // The time record is tagged with the same serial parsed above.
        assertEquals("05138D140000", time.getLockSn());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time.getTimeStamp());
        // Month 4 and day 30 count from 0: 31 May 2018, 10:06:32.
        assertEquals(Arrays.asList(2018, Calendar.MAY, 31, 10, 6, 32), Arrays.asList(at.get(Calendar.YEAR),
                at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY),
                at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
        // Short details leave the rest at 0 instead of failing.
        assertEquals(0, CommandBuilder.parseLockInfo(new byte[]{0, 0, 1}).getBattery());
    }

    @Test
    public void aSwitchCarriesItsNumberAndValueAndTheLocksEchoIsTakenBack() {
        LockInfo lockInfo = new LockInfo();
        lockInfo.setThiefPry(false);
        // Switch 15 with thiefPry false is sent as its number, then value 0.
        assertArrayEquals(new byte[]{15, 0}, CommandBuilder.buildSubTaskData(15, lockInfo));
        // For id 42, only the id byte is sent.
        assertArrayEquals(new byte[]{42}, CommandBuilder.build(42, lockInfo));
        Hotspot hotspot = new Hotspot();
        hotspot.setHotSpotName("Home");
        hotspot.setHotSpotPwd("pw");
        hotspot.setAuthMode(2);
        lockInfo.setHotspot(hotspot);
        byte[] join = CommandBuilder.build(9, lockInfo);
        // After id 9 come bytes that carry the auth mode and the lengths 4 and 2, then the bytes
        // of "Home" and "pw".
        assertArrayEquals(new byte[]{9, 1, 2, 4, 2, 'H', 'o', 'm', 'e', 'p', 'w'}, join);

        LockInfo answered = new LockInfo();
        answered.setSetAp(false);
        // The echo is the sent command behind a two-byte result code of 0, the form every answer
        // takes.
        byte[] echo = new byte[join.length + 2];
        System.arraycopy(join, 0, echo, 2, join.length);
        // applyResponse reads the id after the code and sets the matching fields: id 9 turns setAp
        // on and copies the hotspot back.
        CommandBuilder.applyResponse(answered, echo);
        assertEquals(9, answered.getSysSetOptParamID());
        assertTrue(answered.isSetAp());
        assertEquals("Home", answered.getHotspot().getHotSpotName());
        assertEquals("pw", answered.getHotspot().getHotSpotPwd());
        // Code 1, id 15, value 1: the switch value is applied even though the code is not 0.
        CommandBuilder.applyResponse(answered, new byte[]{1, 0, 15, 1});
        assertTrue(answered.isThiefPry());
        // The five flags are packed one bit each into a single byte: true, false, true, false,
        // true gives 0b10101 = 21.
        assertArrayEquals(new byte[]{0b10101}, CommandBuilder.buildOpenStyleData(styles(true, false, true, false, true)));
    }

    @Test
    public void usersAndKeysGoToTheLockAndComeBackAlike() {
        LockUser user = new LockUser();
        user.setLockUserId(5);
        user.setUserName("一二三四五六七八九");            // 18 GBK bytes: cut to 16
        user.setForbidden(true);
        user.setPwdEnable(true);
        user.setLogDisable(false);
        // The name travels in GBK and is cut at 16 bytes. That is eight two-byte characters, so
        // the ninth character is dropped whole.
        byte[] record = CommandBuilder.buildUserCommand(user);
        // After the code and a byte 2 come one full record and the first five bytes of another.
        // Only the complete record is parsed.
        ArrayList<LockUser> users = CommandBuilder.parseUserList(concat(new byte[]{0, 0, 2}, record,
                Arrays.copyOf(record, 5)), "u1", "A1B2C3D4E5F6");
        assertEquals(1, users.size());
        LockUser back = users.get(0);
        assertEquals(5, back.getLockUserId());
        assertEquals("一二三四五六七八", back.getUserName());
        assertTrue(back.isForbidden() && back.isPwdEnable() && !back.isLogDisable());
        // The serial and mobile user id are not in the record; they come from parseUserList's
        // arguments.
        assertEquals("A1B2C3D4E5F6", back.getLockSn());
        assertEquals("u1", back.getMobileUserId());

        KeyInfo key = new KeyInfo();
        key.setKeyType("7");
        key.setLockUserId(5);
        key.setSn("0A0B0C");
        key.setDisplayName("IC卡01");
        key.setForbidden(true);
        // The key is built, given a code of 0 in front, and parsed into a new KeyInfo, so every
        // checked field must survive the round trip.
        KeyInfo read = CommandBuilder.parseKeyInfo(concat(new byte[]{0, 0}, CommandBuilder.buildKeyCommand(key)), new KeyInfo());
        assertEquals(Arrays.asList("7", 5, "0A0B0C", "IC卡01", true), Arrays.asList(read.getKeyType(),
                read.getLockUserId(), read.getSn(), read.getDisplayName(), read.isForbidden()));
        // A delete sends key type 7, user id 5, the serial's length 3, then the three bytes the
        // serial's hex stands for.
        assertArrayEquals(new byte[]{7, 5, 3, 0x0A, 0x0B, 0x0C}, CommandBuilder.buildDeleteKey(key));
        // Code 226 is stored on the key as its edit code and maps to the auth-to-user failure.
        assertEquals(ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL, CommandBuilder.applyKeyResult(key, new byte[]{(byte) 226, 0}).getManageOpt());
        assertEquals(226, key.getEditCode());
        // Code 0 on a delete maps to delete success.
        assertEquals(ManageOpt.MANAGE_DELETE_SUCCESS, CommandBuilder.applyKeyDelete(key, new byte[]{0, 0}).getManageOpt());

        // A user's keys are asked by kind: cards (3, 6, 7) 1, phones 2, fingerprints 3, else all.
        assertArrayEquals(new byte[]{1, 5}, CommandBuilder.buildCommand(5, LockInfoUtils.fromKeyInfo(key)));
        // Each request is the kind byte, then user id 5.
        assertArrayEquals(new byte[]{2, 5}, CommandBuilder.buildUserCommand(5, LockUserOpt.USER_KEY_PHONE_DETAIL));
        assertArrayEquals(new byte[]{3, 5}, CommandBuilder.buildUserCommand(5, LockUserOpt.USER_EDIT_FINGER_KEY));
        // Converting a null key still gives a request, with kind 0 for all keys.
        assertArrayEquals(new byte[]{0, 5}, CommandBuilder.buildKeyAddData(5, LockInfoUtils.convertKeyInfo(null)));
    }

    @Test
    public void datesGoLittleEndianAndComeBackAsTheSameMoment() {
        // The arguments are zone 8, year 2024, month 0, day 14, hour 23, minute 59, second 1. The
        // year goes out as 0xE8 0x07, which is 232 + 7 * 256 = 2024.
        byte[] set = CommandBuilder.buildDateTimeCommand(8, 2024, 0, 14, 23, 59, 1);
        assertArrayEquals(new byte[]{8, (byte) 0xE8, 0x07, 0, 14, 23, 59, 1}, set);
        // Read back, day 14 becomes the 15th and month 0 becomes January. The first argument may
        // be null.
        TimeXone time = CommandBuilder.parseTimeXone(null, concat(new byte[]{0, 0}, set));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(time.getTimeStamp());
        assertEquals(Arrays.asList(8, 2024, Calendar.JANUARY, 15, 23), Arrays.asList(time.getTimeZone(),
                at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY)));
        // Id byte 1 is followed by the password as ASCII digits.
        assertArrayEquals(new byte[]{1, '1', '2', '3', '4', '5', '6'}, CommandBuilder.buildVerifyPassword(1, "123456"));
        // The id comes first, then the value, then the text's characters.
        assertArrayEquals(new byte[]{5, 0, '0', '0', '1'}, CommandBuilder.build("001", 5, 0));
    }

    /**
     * Every other LockInfo field keeps its default, so only the five style flags vary.
     */
    private static LockInfo styles(boolean pwd, boolean finger, boolean card, boolean phone, boolean backPhone) {
        LockInfo lockInfo = new LockInfo();
        lockInfo.setOpenUserPwd(pwd);
        lockInfo.setFingerEnable(finger);
        lockInfo.setCardEnable(card);
        lockInfo.setPhoneEnable(phone);
        lockInfo.setBackPhoneEnable(backPhone);
        return lockInfo;
    }

    /**
     * Joins the arrays in order into one array sized to their total length.
     */
    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }
}
