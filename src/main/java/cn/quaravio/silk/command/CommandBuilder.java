/*
 * Builds payloads for lock management commands and parses the lock's binary answers into LockInfo,
 * KeyInfo, LockUser, TimeXone and Hotspot beans. Every parser skips the 2-byte result code and
 * reads through u8, u16, slice and text, which return 0 or empty past the end of the data, so
 * short or null data yields zeros instead of throwing. Builders join fixed header bytes and
 * length-prefixed fields with concat. Most public methods are extra names that delegate to one
 * implementation. Lock user and key names are written and read as GBK, while hotspot names and
 * passwords are UTF-8.
 */
package cn.quaravio.silk.command;

import android.util.Base64;

import cn.quaravio.silk.bean.Hotspot;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;
import cn.quaravio.silk.utils.DateUtils2;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 门锁管理指令的组包与解析
 * <p>
 * 管理模式下手机发给门锁的指令（BluetoothService.sendCommand 的 mCmd）与门锁的应答（应答指令字为请求加 1）。
 * 门锁发来的每条数据都以 2 字节结果码（小端，0 为成功）开头，其后是该应答的内容；多字节整数均为小端。
 * 名称按 GBK 编码、最多 16 字节，前面 1 字节为长度；编号（门锁编号、钥匙编号）为字节，读出为十六进制大写。
 * <ul>
 * <li>0x01 某用户某类钥匙：[类别 1卡 2手机 3指纹 0全部][用户编号] → 0x02 [数量][钥匙]…</li>
 * <li>钥匙：[类型 1–7][用户编号][标志 bit0禁用 bit1限时 bit2管理员][编号长度][编号][名称长度][名称]</li>
 * <li>用户：[编号][角色][标志 bit0禁用 bit1限时 bit2记录日志 bit3有密码 bit4管理员][手机数][卡数][指纹数][名称长度][名称]</li>
 * <li>0x03 开始授权 [钥匙类型][用户编号]、0x05 授权心跳 [值]、0x09 取消授权 [钥匙类型]；
 * 0x04 / 0x0A 读到的钥匙，0x0B 写钥匙（钥匙）→ 0x0C 门锁中的钥匙，0x0D 删钥匙 [类型][用户编号][编号长度][编号] → 0x0E</li>
 * <li>0x11 门锁信息 → 0x12（见 parseLockInfo）；0x13 扫描热点 → 0x14 [数量][信号][加密方式][名称长度][名称]…</li>
 * <li>0x15 设置一项功能 [功能号][值…] → 0x16 门锁回报该项的当前值（同样的内容）</li>
 * <li>0x17 读时间 → 0x18 时间；0x19 设置时间 [时区][年 2][月][日][时][分][秒] → 0x1A；
 * 0x1B 按时区联网校时 [时区] → 0x1C 时间（结果码兼为门锁联网状态）</li>
 * <li>0x1D 验证管理密码 [类型][密码] → 0x1E [钥匙状态]；0x43 设置管理密码 [密码] → 0x44</li>
 * <li>0x51 用户列表 → 0x52 [数量][用户]…；0x53 新建用户、0x55 修改用户（用户）→ 0x54 用户 / 0x56；0x57 删除用户 [编号] → 0x58</li>
 * <li>0x91 设置用户密码 [用户编号][标志][密码] → 0x92；0x93 删除用户密码 [用户编号][标志] → 0x94</li>
 * <li>0x9B 开门方式 [bit0密码 bit1指纹 bit2卡 bit3手机 bit4远程手机] → 0x9C；0x83 门锁编号 [编号 6 字节]</li>
 * </ul>
 */
public class CommandBuilder {

    /**
     * The charset used for lock user and key names in both directions; hotspot fields and the
     * model description use UTF-8 instead.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * 门锁在管理模式下报来的授权信息（0xA1 用户、0xA3 钥匙），作为待上传服务器的任务：
     * 门锁的数据原样（Base64）放在 data 中，由 SilkPush 提交
     *
     * @param type 指令字（161 或 163），决定提交的地址
     */
    public static LockNetTask buildLockNetTask(byte[] data, int type, String lockSn) {
        LockNetTask task = new LockNetTask();
        // Reads the user ID that ResponseParser.parseLoginResponse stored after a successful
        // login.
        task.setMobileId(PrefUtils.getString("user_unique_id"));
        task.setLockSn(lockSn);
        task.setType(type);
        // NO_WRAP keeps the Base64 text on one line; null data is sent as an empty string.
        task.setData(data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP));
        // Records the creation time in milliseconds.
        task.setCtime(System.currentTimeMillis());
        return task;
    }

    /* * * * * * * * * * * * * * * * 结果码 * * * * * * * * * * * * * * * */

    /**
     * 应答开头的结果码（没有数据时为 0）
     */
    public static int parseCode(byte[] data) {
        if (data == null || data.length == 0) {
            // No data at all gives 0, so it reads the same as a success code.
            return 0;
        }
        if (data.length == 1) {
            // A one-byte answer has no high byte, so that byte alone is the code.
            return data[0] & 0xff;
        }
        // Little-endian: for example, bytes 0x05 0x01 give 0x0105 = 261.
        return (data[0] & 0xff) | (data[1] & 0xff) << 8;
    }

    public static int parseInt(byte[] data) {
        return parseCode(data);
    }

    public static int parseRetCode(byte[] data) {
        return parseCode(data);
    }

    public static int parseStatus(byte[] data) {
        return parseCode(data);
    }

    public static int parseResultCode(byte[] data) {
        return parseCode(data);
    }

    /**
     * 验证管理密码的应答 0x1E："RetCode" 结果码，有时带 "keyExit"（本机钥匙在门锁中的状态）
     */
    public static HashMap<String, Integer> parseResult(byte[] data) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("RetCode", parseCode(data));
        // keyExit is added only when a third byte exists, so callers must allow for it being
        // absent from the map.
        if (data != null && data.length > 2) {
            map.put("keyExit", data[2] & 0xff);
        }
        return map;
    }

    /**
     * 门锁报来的门锁编号 0x83，没有时为空字符串
     */
    public static String parseLockSn(byte[] data) {
        // At least 8 bytes are needed: 2 for the result code and 6 for the serial number at
        // offsets 2 to 7. Anything shorter gives "".
        if (data == null || data.length < 8) {
            return "";
        }
        return FileUtils.bytesToHex(slice(data, 2, 6));
    }

    /**
     * 门锁型号描述 0x24
     */
    public static String parseDescript(byte[] data) {
        if (data == null || data.length <= 2) {
            return "";
        }
        // Everything after the result code is decoded as UTF-8 and then trimmed.
        return new String(data, 2, data.length - 2, StandardCharsets.UTF_8).trim();
    }

    /* * * * * * * * * * * * * * * * 密码 * * * * * * * * * * * * * * * */

    /**
     * 管理密码 0x43：密码的数字字符
     */
    public static byte[] buildPassword(String password) {
        // Characters that US-ASCII cannot encode become '?' bytes.
        return password.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] encodePassword(String password) {
        return buildPassword(password);
    }

    public static byte[] buildPwdData(String password) {
        return buildPassword(password);
    }

    /**
     * 验证管理密码 0x1D：[类型][密码]
     */
    public static byte[] buildVerifyPassword(int type, String password) {
        // For example, type 1 with "1234" gives the bytes 01 31 32 33 34.
        return concat(new byte[]{(byte) type}, buildPassword(password));
    }

    /**
     * 设置用户密码 0x91：[用户编号][标志][密码]
     */
    public static byte[] build(String password, int lockUserId, int flag) {
        // The user number and the flag are each cut to their low byte, so a value above 255 wraps.
        return concat(new byte[]{(byte) lockUserId, (byte) flag}, buildPassword(password));
    }

    /**
     * 删除用户密码 0x93：[用户编号][标志]
     */
    public static byte[] buildDelPwdData(int lockUserId, int flag) {
        return new byte[]{(byte) lockUserId, (byte) flag};
    }

    /* * * * * * * * * * * * * * * * 门锁信息 * * * * * * * * * * * * * * * */

    /*
     * 门锁信息 0x12 中结果码之后的内容（偏移自数据开头）：
     * 2–8 门锁时间 [秒][分][时][日][月][年 2]，9 时区，10 钥匙上限，11 钥匙数，12–13 功能开关（见 SWITCH_*），
     * 14 指纹上限，15 指纹数，16–19 操作者编号，20–21 密码标志，22–23 固件版本 [主][次]，24–29 门锁编号，
     * 30 可否升级，31–36 绑定设备编号，37 门锁类型，38 电量，39 WiFi 信号，40 门锁模式，41 反锁状态，
     * 42 热点状态，43 热点加密方式，44 热点名称长度，45 热点密码长度，46… 热点名称与密码
     */
    private static final int SWITCH_INIT_SET = 1;
    /**
     * Each constant is one bit of the two-byte switch word at offsets 12 to 13. For example,
     * 0x0006 means sound and remote are on and everything else is off.
     */
    private static final int SWITCH_SOUND = 1 << 1;
    private static final int SWITCH_REMOTE = 1 << 2;
    private static final int SWITCH_CLOSE_CHECK = 1 << 3;
    private static final int SWITCH_SET_AP = 1 << 4;
    private static final int SWITCH_SAFE_DISTANCE = 1 << 5;
    private static final int SWITCH_UPLOAD_LOG = 1 << 6;
    private static final int SWITCH_WIFI = 1 << 7;
    private static final int SWITCH_USER_PWD = 1 << 8;
    private static final int SWITCH_ACHROMATOPSIA = 1 << 9;
    private static final int SWITCH_FINGER = 1 << 10;
    private static final int SWITCH_CARD = 1 << 11;
    private static final int SWITCH_PHONE = 1 << 12;
    private static final int SWITCH_BACK_PHONE = 1 << 13;
    private static final int SWITCH_THIEF_PRY = 1 << 14;

    /**
     * 门锁信息 0x12（数据短于上面的格式时，缺的部分按 0）
     */
    public static LockInfo parseLockInfo(byte[] data) {
        LockInfo lockInfo = new LockInfo();
        // Reads the 6-byte lock serial number at offsets 24 to 29.
        lockInfo.setLockSn(FileUtils.bytesToHex(slice(data, 24, 6)));
        // The time fields lie at offsets 2 to 8, before the zone byte at offset 9.
        TimeXone timeXone = readTime(data, 9, 2);
        timeXone.setLockSn(lockInfo.getLockSn());
        lockInfo.setTimeZone(timeXone);
        lockInfo.setKeyLimit(u8(data, 10));
        lockInfo.setKeyCount(u8(data, 11));
        // Little-endian, so offset 12 holds bits 0 to 7 and offset 13 holds bits 8 to 15.
        int switches = u16(data, 12);
        lockInfo.setInitSet((switches & SWITCH_INIT_SET) != 0);
        lockInfo.setOpenSound((switches & SWITCH_SOUND) != 0);
        lockInfo.setOpenRemote((switches & SWITCH_REMOTE) != 0);
        lockInfo.setCloseCheck((switches & SWITCH_CLOSE_CHECK) != 0);
        lockInfo.setSetAp((switches & SWITCH_SET_AP) != 0);
        lockInfo.setAuthSafeDistance((switches & SWITCH_SAFE_DISTANCE) != 0);
        lockInfo.setUploadLogList((switches & SWITCH_UPLOAD_LOG) != 0);
        lockInfo.setWifiEnable((switches & SWITCH_WIFI) != 0);
        lockInfo.setOpenUserPwd((switches & SWITCH_USER_PWD) != 0);
        lockInfo.setAchromatopsiaOpen((switches & SWITCH_ACHROMATOPSIA) != 0);
        lockInfo.setFingerEnable((switches & SWITCH_FINGER) != 0);
        lockInfo.setCardEnable((switches & SWITCH_CARD) != 0);
        lockInfo.setPhoneEnable((switches & SWITCH_PHONE) != 0);
        lockInfo.setBackPhoneEnable((switches & SWITCH_BACK_PHONE) != 0);
        lockInfo.setThiefPry((switches & SWITCH_THIEF_PRY) != 0);
        lockInfo.setFingerLimit(u8(data, 14));
        lockInfo.setFingerCount(u8(data, 15));
        // Two 16-bit halves are combined into one number. The cast to long keeps a high half of
        // 0x8000 or more from turning the result negative. For example, bytes 01 00 02 00 give 1 |
        // 2 << 16 = 131073.
        lockInfo.setOperatorId(u16(data, 16) | (long) u16(data, 18) << 16);
        lockInfo.setPwdFlag(u16(data, 20));
        // For example, bytes 2 and 5 give "V2.5".
        lockInfo.setCurrentVersion("V" + u8(data, 22) + "." + u8(data, 23));
        lockInfo.setUpdFlag(u8(data, 30));
        lockInfo.setBindDevice(FileUtils.bytesToHex(slice(data, 31, 6)));
        lockInfo.setLockType(u8(data, 37));
        lockInfo.setBattery(u8(data, 38));
        lockInfo.setWifiRssi(u8(data, 39));
        lockInfo.setLockMode(u8(data, 40));
        lockInfo.setSafeLock(u8(data, 41));
        // The hotspot name starts at offset 46 and the password follows it directly. For example,
        // a 4-byte name puts the password at offset 50.
        int ssidLen = u8(data, 44);
        int pwdLen = u8(data, 45);
        Hotspot hotspot = new Hotspot();
        hotspot.setStatus(u8(data, 42));
        hotspot.setAuthMode(u8(data, 43));
        hotspot.setSsidLen(ssidLen);
        hotspot.setPasswordLen(pwdLen);
        hotspot.setHotSpotName(text(data, 46, ssidLen, StandardCharsets.UTF_8));
        hotspot.setHotSpotPwd(text(data, 46 + ssidLen, pwdLen, StandardCharsets.UTF_8));
        lockInfo.setHotspot(hotspot);
        return lockInfo;
    }

    /* * * * * * * * * * * * * * * * 功能开关 0x15 * * * * * * * * * * * * * * * */

    /**
     * 设置一项功能：[功能号][值]。功能号 4 声音、5 WiFi、6 远程授权、7 关门提醒、9 热点（自动联网，
     * 带加密方式、名称与密码）、10 安全验证距离、12 上传记录、13 色盲模式、15 防撬，值取自 lockInfo
     */
    public static byte[] build(int featureId, LockInfo lockInfo) {
        // Most features are two bytes, [id][0 or 1], with the value taken from the matching
        // lockInfo flag.
        switch (featureId) {
            case 4:
                return new byte[]{4, flag(lockInfo.isOpenSound())};
            case 5:
                return new byte[]{5, flag(lockInfo.isWifiEnable())};
            case 6:
                return new byte[]{6, flag(lockInfo.isOpenRemote())};
            case 7:
                return new byte[]{7, flag(lockInfo.isCloseCheck())};
            case 9: {
                // A missing hotspot is treated as an empty one, which gives zero lengths and no
                // name or password bytes.
                Hotspot hotspot = lockInfo.getHotspot() == null ? new Hotspot() : lockInfo.getHotspot();
                byte[] ssid = bytes(hotspot.getHotSpotName(), StandardCharsets.UTF_8);
                byte[] pwd = bytes(hotspot.getHotSpotPwd(), StandardCharsets.UTF_8);
                // The lengths are cast to a byte, so fields over 255 bytes wrap. For example, the
                // name "home" with an 8-character password gives 09 01 mode 04 08, followed by 12
                // text bytes, 17 bytes in all.
                return concat(new byte[]{9, flag(lockInfo.isSetAp()), (byte) hotspot.getAuthMode(),
                        (byte) ssid.length, (byte) pwd.length}, ssid, pwd);
            }
            case 10:
                return new byte[]{10, flag(lockInfo.isAuthSafeDistance())};
            case 12:
                return new byte[]{12, flag(lockInfo.isUploadLogList())};
            case 13:
                return new byte[]{13, flag(lockInfo.isAchromatopsiaOpen())};
            case 15:
                return new byte[]{15, flag(lockInfo.isThiefPry())};
            default:
                // An unlisted feature is sent as its id byte alone, with no value.
                return new byte[]{(byte) featureId};
        }
    }

    public static byte[] buildCommand(int featureId, LockInfo lockInfo) {
        return build(featureId, lockInfo);
    }

    public static byte[] buildFeatureData(int featureId, LockInfo lockInfo) {
        return build(featureId, lockInfo);
    }

    public static byte[] buildLockInfoCommand(int featureId, LockInfo lockInfo) {
        return build(featureId, lockInfo);
    }

    public static byte[] buildSubTaskData(int featureId, LockInfo lockInfo) {
        return build(featureId, lockInfo);
    }

    /**
     * 功能设置的应答 0x16：记下是哪一项（sysSetOptParamID），并把门锁回报的当前值写回 lockInfo
     */
    public static LockInfo applyResponse(LockInfo lockInfo, byte[] data) {
        if (data == null || data.length < 3) {
            // Without a feature id after the result code, lockInfo is returned unchanged.
            return lockInfo;
        }
        int featureId = data[2] & 0xff;
        lockInfo.setSysSetOptParamID(featureId);
        if (data.length < 4) {
            // With an id but no value byte, only the feature id is recorded.
            return lockInfo;
        }
        // Any non-zero value byte counts as on.
        boolean on = data[3] != 0;
        switch (featureId) {
            case 4:
                lockInfo.setOpenSound(on);
                break;
            case 5:
                lockInfo.setWifiEnable(on);
                break;
            case 6:
                lockInfo.setOpenRemote(on);
                break;
            case 7:
                lockInfo.setCloseCheck(on);
                break;
            case 9: {
                lockInfo.setSetAp(on);
                // The existing hotspot object is reused, so fields this answer does not carry,
                // such as status, keep their earlier values.
                Hotspot hotspot = lockInfo.getHotspot() == null ? new Hotspot() : lockInfo.getHotspot();
                // The offsets match the request layout shifted past the 2-byte code: authMode at
                // 4, lengths at 5 and 6, and the name from 7.
                int ssidLen = u8(data, 5);
                int pwdLen = u8(data, 6);
                hotspot.setAuthMode(u8(data, 4));
                hotspot.setSsidLen(ssidLen);
                hotspot.setPasswordLen(pwdLen);
                hotspot.setHotSpotName(text(data, 7, ssidLen, StandardCharsets.UTF_8));
                hotspot.setHotSpotPwd(text(data, 7 + ssidLen, pwdLen, StandardCharsets.UTF_8));
                lockInfo.setHotspot(hotspot);
                break;
            }
            case 10:
                lockInfo.setAuthSafeDistance(on);
                break;
            case 12:
                lockInfo.setUploadLogList(on);
                break;
            case 13:
                lockInfo.setAchromatopsiaOpen(on);
                break;
            case 15:
                lockInfo.setThiefPry(on);
                break;
            default:
                break;
        }
        return lockInfo;
    }

    public static LockInfo parseLockInfo(LockInfo lockInfo, byte[] data) {
        return applyResponse(lockInfo, data);
    }

    /**
     * 开门方式 0x9B：[bit0 密码 bit1 指纹 bit2 卡 bit3 手机 bit4 远程手机]
     */
    public static byte[] buildOpenStyleData(LockInfo lockInfo) {
        // For example, password and phone enabled give 1 | 8 = 0x09.
        int bits = (lockInfo.isOpenUserPwd() ? 1 : 0)
                | (lockInfo.isFingerEnable() ? 1 << 1 : 0)
                | (lockInfo.isCardEnable() ? 1 << 2 : 0)
                | (lockInfo.isPhoneEnable() ? 1 << 3 : 0)
                | (lockInfo.isBackPhoneEnable() ? 1 << 4 : 0);
        return new byte[]{(byte) bits};
    }

    /* * * * * * * * * * * * * * * * 时间 * * * * * * * * * * * * * * * */

    /**
     * 设置门锁时间 0x19：[时区][年 2][月][日][时][分][秒]，月与日照调用方给的值
     */
    public static byte[] buildDateTimeCommand(int timeZone, int year, int month, int day, int hour, int minute, int seconds) {
        // The year is written low byte first, followed by the high byte. The other fields are each
        // cut to one byte.
        return new byte[]{(byte) timeZone, (byte) year, (byte) (year >> 8), (byte) month, (byte) day,
                (byte) hour, (byte) minute, (byte) seconds};
    }

    /**
     * 按时区联网校时 0x1B：[时区]
     */
    public static byte[] buildTimeZoneCommand(int timeZone) {
        return new byte[]{(byte) timeZone};
    }

    /**
     * 门锁时间 0x18 / 0x1C：[时区][年 2][月][日][时][分][秒]（月、日从 0 起，与 TimeXone 一致）
     */
    public static TimeXone parseTimeXone(LockInfo lockInfo, byte[] data) {
        TimeXone timeXone = new TimeXone();
        // Layout after the code: zone at 2, year at 3 to 4, then month, day, hour, minute and
        // second at 5 to 9.
        timeXone.setTimeZone(u8(data, 2));
        timeXone.setYear(u16(data, 3));
        timeXone.setMonth(u8(data, 5));
        timeXone.setDay(u8(data, 6));
        timeXone.setHour(u8(data, 7));
        timeXone.setMinute(u8(data, 8));
        timeXone.setSeconds(u8(data, 9));
        // Month and day count from 0, so one is added to each before conversion.
        timeXone.setTimeStamp(DateUtils2.toTimeStamp(timeXone.getYear(), timeXone.getMonth() + 1, timeXone.getDay() + 1,
                timeXone.getHour(), timeXone.getMinute(), timeXone.getSeconds()));
        if (lockInfo != null) {
            timeXone.setLockSn(lockInfo.getLockSn());
            // The display name is copied only when the stored zone number matches the one read;
            // otherwise timeXone stays null.
            if (lockInfo.getTimeZone() != null && lockInfo.getTimeZone().getTimeZone() == timeXone.getTimeZone()) {
                timeXone.setTimeXone(lockInfo.getTimeZone().getTimeXone());
            }
        }
        timeXone.setCurrentZone(true);
        return timeXone;
    }

    /**
     * 门锁信息里的时间 [时区 zoneAt][秒][分][时][日][月][年 2]（秒从 timeAt 起）
     */
    private static TimeXone readTime(byte[] data, int zoneAt, int timeAt) {
        // The field order here is the reverse of the 0x18 answer: seconds come first and the
        // two-byte year comes last.
        TimeXone timeXone = new TimeXone();
        timeXone.setTimeZone(u8(data, zoneAt));
        timeXone.setSeconds(u8(data, timeAt));
        timeXone.setMinute(u8(data, timeAt + 1));
        timeXone.setHour(u8(data, timeAt + 2));
        timeXone.setDay(u8(data, timeAt + 3));
        timeXone.setMonth(u8(data, timeAt + 4));
        timeXone.setYear(u16(data, timeAt + 5));
        timeXone.setTimeStamp(DateUtils2.toTimeStamp(timeXone.getYear(), timeXone.getMonth() + 1, timeXone.getDay() + 1,
                timeXone.getHour(), timeXone.getMinute(), timeXone.getSeconds()));
        timeXone.setCurrentZone(true);
        return timeXone;
    }

    /* * * * * * * * * * * * * * * * 用户 * * * * * * * * * * * * * * * */

    /**
     * 新建 0x53 / 修改 0x55 的用户
     */
    public static byte[] buildUserCommand(LockUser lockUser) {
        byte[] name = name(lockUser.getUserName());
        // User flags put admin at bit 4. For example, password plus admin gives 8 | 16 = 0x18.
        int flags = (lockUser.isForbidden() ? 1 : 0) | (lockUser.isTimered() ? 1 << 1 : 0)
                | (lockUser.isLogDisable() ? 1 << 2 : 0) | (lockUser.isPwdEnable() ? 1 << 3 : 0)
                | (lockUser.isAdmin() ? 1 << 4 : 0);
        // Layout: [id][role][flags][phones][cards][fingers][name length][name], where the name is
        // at most 16 GBK bytes.
        return concat(new byte[]{(byte) lockUser.getLockUserId(), (byte) lockUser.getUserRole(), (byte) flags,
                (byte) lockUser.getPhoneCount(), (byte) lockUser.getCardCount(), (byte) lockUser.getFingerCount(),
                (byte) name.length}, name);
    }

    public static byte[] buildUserInfo(LockUser lockUser) {
        return buildUserCommand(lockUser);
    }

    /**
     * 删除用户 0x57：[编号]
     */
    public static byte[] buildUserId(int lockUserId) {
        return new byte[]{(byte) lockUserId};
    }

    /**
     * 用户列表 0x52，每个用户记下所属的手机用户与门锁
     */
    public static ArrayList<LockUser> parseUserList(byte[] data, String mobileUserId, String lockSn) {
        ArrayList<LockUser> users = new ArrayList<>();
        // The count is at offset 2 and the users start at offset 3.
        int count = u8(data, 2);
        int at = 3;
        // The loop stops once fewer than 7 header bytes remain, so a count larger than the data
        // ends early instead of throwing. A name cut off by the end of the data is simply shorter.
        for (int i = 0; i < count && at + 7 <= length(data); i++) {
            LockUser user = new LockUser();
            // readUser returns the offset of the next user.
            at = readUser(data, at, user);
            user.setMobileUserId(mobileUserId);
            user.setLockSn(lockSn);
            users.add(user);
        }
        return users;
    }

    public static ArrayList<LockUser> parseLockUsers(byte[] data, String mobileUserId, String lockSn) {
        return parseUserList(data, mobileUserId, lockSn);
    }

    /**
     * 新建用户的应答 0x54：门锁建好的用户（编号由门锁定）写回 lockUser，结果码记在 userEdit
     */
    public static LockUser parseUser(byte[] data, LockUser lockUser) {
        LockUser user = lockUser == null ? new LockUser() : lockUser;
        // The result code is always recorded, even when no user follows it.
        user.setUserEdit(parseCode(data));
        // At least 7 header bytes after the code are needed before the user is read; otherwise the
        // fields of lockUser are left as they were.
        if (length(data) >= 9) {
            readUser(data, 2, user);
        }
        return user;
    }

    public static LockUser parseLockUser(byte[] data, LockUser lockUser) {
        return parseUser(data, lockUser);
    }

    private static int readUser(byte[] data, int at, LockUser user) {
        user.setLockUserId(u8(data, at));
        user.setUserRole(u8(data, at + 1));
        int flags = u8(data, at + 2);
        user.setForbidden((flags & 1) != 0);
        user.setTimered((flags & 1 << 1) != 0);
        user.setLogDisable((flags & 1 << 2) != 0);
        user.setPwdEnable((flags & 1 << 3) != 0);
        user.setAdmin((flags & 1 << 4) != 0);
        user.setPhoneCount(u8(data, at + 3));
        user.setCardCount(u8(data, at + 4));
        user.setFingerCount(u8(data, at + 5));
        int nameLen = u8(data, at + 6);
        user.setUserName(text(data, at + 7, nameLen, GBK));
        // authFlag mirrors the forbidden bit: 1 when the user is forbidden, otherwise 0.
        user.setAuthFlag(user.isForbidden() ? 1 : 0);
        // For example, at = 3 with a 4-byte name gives 14 as the next offset.
        return at + 7 + nameLen;
    }

    /* * * * * * * * * * * * * * * * 钥匙 * * * * * * * * * * * * * * * */

    /**
     * 某用户某类钥匙 0x01：[类别][用户编号]，类别由钥匙列表（或钥匙详情）页面定：1 卡、2 手机、3 指纹，其他 0（全部）
     */
    public static byte[] buildUserCommand(int lockUserId, LockUserOpt pageType) {
        return new byte[]{(byte) keyKind(pageType), (byte) lockUserId};
    }

    public static byte[] buildCommand(int lockUserId, LockUserOpt pageType) {
        return buildUserCommand(lockUserId, pageType);
    }

    public static byte[] buildKeyAddData(int lockUserId, LockUserOpt pageType) {
        return buildUserCommand(lockUserId, pageType);
    }

    private static int keyKind(LockUserOpt pageType) {
        // With no page type, 0 is used, which requests all keys.
        if (pageType == null) {
            return 0;
        }
        switch (pageType) {
            case USER_CARD_KEY_LIST:
            case USER_KEY_CARD_DETAIL:
                return 1;
            case USER_PHONE_KEY_LIST:
            case USER_KEY_PHONE_DETAIL:
                return 2;
            case USER_FINGER_KEY_LIST:
            case USER_KEY_FINGER_DETAIL:
            case USER_EDIT_FINGER_KEY:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 写钥匙 0x0B（改名、禁用/启用、分给别的用户、添加）：钥匙的全部内容
     */
    public static byte[] buildKeyCommand(KeyInfo keyInfo) {
        // A null serial number is sent as an empty one, with length 0.
        byte[] sn = FileUtils.hexToBytes(keyInfo.getSn() == null ? "" : keyInfo.getSn());
        byte[] name = name(keyInfo.getDisplayName());
        // Key flags put admin at bit 2, unlike the user flags, where admin is bit 4.
        int flags = (keyInfo.isForbidden() ? 1 : 0) | (keyInfo.isTimered() ? 1 << 1 : 0) | (keyInfo.isAdmin() ? 1 << 2 : 0);
        // Layout: [type][user][flags][sn length][sn][name length][name]. For example, a 2-byte
        // serial number and a 2-byte name make 4 + 2 + 1 + 2 = 9 bytes.
        return concat(new byte[]{(byte) keyType(keyInfo), (byte) keyInfo.getLockUserId(), (byte) flags, (byte) sn.length},
                sn, new byte[]{(byte) name.length}, name);
    }

    public static byte[] buildForbiddenKey(KeyInfo keyInfo) {
        return buildKeyCommand(keyInfo);
    }

    public static byte[] buildAddKeyCommand(KeyInfo keyInfo) {
        return buildKeyCommand(keyInfo);
    }

    public static byte[] buildKeyAdd(KeyInfo keyInfo) {
        return buildKeyCommand(keyInfo);
    }

    public static byte[] buildPhoneKeyData(KeyInfo keyInfo) {
        return buildKeyCommand(keyInfo);
    }

    /**
     * 删除钥匙 0x0D：[类型][用户编号][编号长度][编号]
     */
    public static byte[] buildDeleteKey(KeyInfo keyInfo) {
        byte[] sn = FileUtils.hexToBytes(keyInfo.getSn() == null ? "" : keyInfo.getSn());
        // Layout: [type][user][sn length][sn], with no flags and no name.
        return concat(new byte[]{(byte) keyType(keyInfo), (byte) keyInfo.getLockUserId(), (byte) sn.length}, sn);
    }

    public static byte[] buildKeyDeleteCommand(KeyInfo keyInfo) {
        return buildDeleteKey(keyInfo);
    }

    /**
     * 开始授权 0x03：[钥匙类型][用户编号]，门锁进入读卡（录指纹、等手机）状态
     */
    public static byte[] buildAuthCommand(AuthOpt authOpt, KeyInfo keyInfo) {
        // Only the key type and user number are sent.
        return new byte[]{(byte) keyType(keyInfo), (byte) keyInfo.getLockUserId()};
    }

    /**
     * 授权等待中的心跳 0x05
     */
    public static byte[] buildHeartbeatCommand(int value) {
        return new byte[]{(byte) value};
    }

    /**
     * 取消授权 0x09：[钥匙类型]
     */
    public static byte[] buildCancelCommand(KeyInfo keyInfo) {
        return new byte[]{(byte) keyType(keyInfo)};
    }

    /**
     * 钥匙列表 0x02
     */
    public static ArrayList<KeyInfo> parseKeys(byte[] data) {
        ArrayList<KeyInfo> keys = new ArrayList<>();
        // The count is at offset 2 and the keys start at offset 3.
        int count = u8(data, 2);
        int at = 3;
        // Each key needs at least 5 fixed bytes: type, user, flags, serial-number length and name
        // length.
        for (int i = 0; i < count && at + 5 <= length(data); i++) {
            KeyInfo key = new KeyInfo();
            at = readKey(data, at, key);
            keys.add(key);
        }
        return keys;
    }

    public static ArrayList<KeyInfo> parseKeyList(byte[] data) {
        return parseKeys(data);
    }

    /**
     * 授权中门锁报来的钥匙（0x04 开始授权、0x0A 读到钥匙）：结果码记在 editCode，读到的钥匙写回 keyInfo
     * （门锁没报名称时保留手机起的名称，之后的 0x0B 把它写进门锁）
     */
    public static KeyInfo parseKeyInfo(byte[] data, KeyInfo keyInfo) {
        // The result code is stored first, so it is set even when no key follows.
        keyInfo.setEditCode(parseCode(data));
        if (length(data) >= 7) {
            // The phone-side name is saved before readKey overwrites it with the name the lock
            // reported.
            String name = keyInfo.getDisplayName();
            readKey(data, 2, keyInfo);
            // readKey always sets a String, possibly empty, so isEmpty never meets null here.
            if (keyInfo.getDisplayName().isEmpty() && name != null) {
                keyInfo.setDisplayName(name);
            }
        }
        return keyInfo;
    }

    public static KeyInfo parseKeyAddStart(byte[] data, KeyInfo keyInfo) {
        return parseKeyInfo(data, keyInfo);
    }

    public static KeyInfo parseKeyAdd(byte[] data, KeyInfo keyInfo) {
        return parseKeyInfo(data, keyInfo);
    }

    public static KeyInfo parseKeyAddResult(byte[] data, KeyInfo keyInfo) {
        return parseKeyInfo(data, keyInfo);
    }

    /**
     * 写钥匙的应答 0x0C：成功时钥匙按门锁回报的内容更新并标为已授权给用户，失败时标为授权失败
     */
    public static KeyInfo applyKeyResult(KeyInfo keyInfo, byte[] data) {
        parseKeyInfo(data, keyInfo);
        // editCode was just set by parseKeyInfo, and 0 means success.
        keyInfo.setManageOpt(keyInfo.getEditCode() == 0 ? ManageOpt.MANAGE_AUTH_KEY_TO_USER_SUCCESS
                : ManageOpt.MANAGE_AUTH_KEY_TO_USER_FAIL);
        return keyInfo;
    }

    public static KeyInfo parseKeyAuthResult(KeyInfo keyInfo, byte[] data) {
        return applyKeyResult(keyInfo, data);
    }

    public static KeyInfo parseBindResult(KeyInfo keyInfo, byte[] data) {
        return applyKeyResult(keyInfo, data);
    }

    /**
     * 删除钥匙的应答 0x0E
     */
    public static KeyInfo applyKeyDelete(KeyInfo keyInfo, byte[] data) {
        // Only the result code is read; the key's other fields stay as they were.
        keyInfo.setEditCode(parseCode(data));
        keyInfo.setManageOpt(keyInfo.getEditCode() == 0 ? ManageOpt.MANAGE_DELETE_SUCCESS : ManageOpt.MANAGE_DELETE_FAIL);
        return keyInfo;
    }

    private static int readKey(byte[] data, int at, KeyInfo key) {
        // The type byte is stored as decimal text, for example "2"; keyType parses it back.
        key.setKeyType(String.valueOf(u8(data, at)));
        key.setLockUserId(u8(data, at + 1));
        int flags = u8(data, at + 2);
        key.setForbidden((flags & 1) != 0);
        key.setTimered((flags & 1 << 1) != 0);
        key.setAdmin((flags & 1 << 2) != 0);
        int snLen = u8(data, at + 3);
        // The serial number bytes are stored in hex form.
        key.setSn(FileUtils.bytesToHex(slice(data, at + 4, snLen)));
        int nameAt = at + 4 + snLen;
        int nameLen = u8(data, nameAt);
        key.setDisplayName(text(data, nameAt + 1, nameLen, GBK));
        // The next offset is at + 4 + snLen + 1 + nameLen.
        return nameAt + 1 + nameLen;
    }

    private static int keyType(KeyInfo keyInfo) {
        try {
            // A null or non-numeric type gives 0 instead of an exception; Integer.parseInt(null)
            // throws NumberFormatException.
            return Integer.parseInt(keyInfo.getKeyType());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* * * * * * * * * * * * * * * * 热点 * * * * * * * * * * * * * * * */

    /**
     * 门锁扫描到的热点 0x14：[数量]，每个 [信号（有符号）][加密方式][名称长度][名称]
     */
    public static ArrayList<Hotspot> parseHotspots(byte[] data) {
        ArrayList<Hotspot> hotspots = new ArrayList<>();
        int count = u8(data, 2);
        int at = 3;
        // The loop needs 3 header bytes per hotspot and stops early on short data.
        for (int i = 0; i < count && at + 3 <= length(data); i++) {
            Hotspot hotspot = new Hotspot();
            // The raw byte keeps its sign, so for example 0xC4 gives -60.
            hotspot.setRssi(data[at]);
            hotspot.setAuthMode(u8(data, at + 1));
            int ssidLen = u8(data, at + 2);
            hotspot.setSsidLen(ssidLen);
            hotspot.setHotSpotName(text(data, at + 3, ssidLen, StandardCharsets.UTF_8));
            hotspots.add(hotspot);
            // Moves past the 3 header bytes and the name to reach the next hotspot.
            at += 3 + ssidLen;
        }
        return hotspots;
    }

    /* * * * * * * * * * * * * * * * 字节 * * * * * * * * * * * * * * * */

    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
    }

    private static int u8(byte[] data, int at) {
        // Reading past the end, or reading null data, gives 0.
        return at < length(data) ? data[at] & 0xff : 0;
    }

    private static int u16(byte[] data, int at) {
        // Little-endian: for example, 0x34 at the offset and 0x12 after it give 0x1234.
        return u8(data, at) | u8(data, at + 1) << 8;
    }

    private static byte flag(boolean on) {
        return (byte) (on ? 1 : 0);
    }

    private static byte[] slice(byte[] data, int at, int len) {
        // The slice is clipped to the end of the data. For example, 10 bytes with at 8 and len 6
        // give 2 bytes; a start at or past the end gives an empty array.
        int end = Math.min(length(data), at + len);
        if (at >= end) {
            return new byte[0];
        }
        byte[] out = new byte[end - at];
        System.arraycopy(data, at, out, 0, out.length);
        return out;
    }

    private static String text(byte[] data, int at, int len, Charset charset) {
        // Decodes the clipped bytes; a multi-byte character cut at the end decodes as a
        // replacement character.
        return new String(slice(data, at, len), charset);
    }

    private static byte[] bytes(String text, Charset charset) {
        return text == null ? new byte[0] : text.getBytes(charset);
    }

    /**
     * 名称按 GBK 编码，最多 16 字节
     */
    private static byte[] name(String name) {
        // null becomes "", and the name is trimmed and limited to 16 GBK bytes by
        // FileUtils.limitGbkBytes before it is encoded.
        return bytes(name == null ? "" : FileUtils.limitGbkBytes(name.trim(), 16), GBK);
    }

    /**
     * The parts are joined in the order given; every part must be non-null.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
