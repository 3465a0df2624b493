/*
 * Turns the cloud's JSON answers into maps, beans and lists. parseMap reads every top-level key as
 * text, parseList accepts only answers whose code is "0" and maps their data array with Gson, and
 * fromJson maps the whole answer onto a bean. Most public methods only delegate to one of these.
 * parseLoginResponse also stores the user ID in PrefUtils, which later calls such as
 * CommandBuilder.buildLockNetTask read back.
 */
package cn.quaravio.silk.bean;

import android.content.Context;
import android.text.TextUtils;

import cn.quaravio.silk.utils.PrefUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * 解析云端应答。
 *
 * 云端应答是一个 JSON 对象：code（"0" 为成功）、msg 及各项结果字段都在顶层，列表放在 data 数组中，
 * 列表项与推送消息的字段名即对应 bean 的字段名。各页面对同一种解析用了不同的方法名，它们共用一个实现。
 */
public class ResponseParser {

    /** 应答无法解析时给出的 code */
    public static final String CODE_PARSE_ERROR = "-1";

    /**
     * A single Gson instance is shared by every call; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    /**
     * 把应答的顶层字段逐个取为文字（对象、数组取其 JSON 文本）。应答不是 JSON 对象时，
     * 只含 code "-1" 与一条 msg。
     */
    public static HashMap<String, String> parseMap(String response) {
        // A fresh map is built on each call, so callers can change it freely.
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(response);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns a number into text and a nested object or array into its JSON
                // text. For example, a numeric code 0 arrives as "0", which is why callers compare
                // against "0".
                map.put(key, json.optString(key));
            }
        } catch (JSONException | NullPointerException e) {
            // Only the JSONObject constructor can throw in the try block, so on failure the map
            // holds exactly these two keys. Callers see code "-1" through the same path as a
            // failure code sent by the cloud.
            map.put("code", CODE_PARSE_ERROR);
            map.put("msg", "服务器数据错误");
        }
        return map;
    }

    public static HashMap<String, String> parse(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseToMap(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseString(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseResult(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseResultMap(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseResponse(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseResponseMap(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseSmsCodeResponse(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseDeviceKeyResponse(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseDeviceResult(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseCertResult(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseLockResult(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseTimeMap(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseRemoteUnlockResult(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseAccountInfo(String response) {
        return parseMap(response);
    }

    public static HashMap<String, String> parseBytes(byte[] response) {
        // Decodes the bytes with the platform's default charset, which is UTF-8 on Android.
        return parseMap(new String(response));
    }

    public static HashMap<String, String> parseUploadResult(byte[] response) {
        return parseMap(new String(response));
    }

    /**
     * 登录、注册的应答：成功时记下云端给出的用户 ID（"user_unique_id"），之后各页面以它区分本机数据。
     */
    public static HashMap<String, String> parseLoginResponse(String response) {
        HashMap<String, String> map = parseMap(response);
        // The ID is stored only when the code is "0" and userId is non-empty, so a failed login
        // keeps the previously stored ID.
        if ("0".equals(map.get("code")) && !TextUtils.isEmpty(map.get("userId"))) {
            PrefUtils.putString("user_unique_id", map.get("userId"));
        }
        return map;
    }

    public static HashMap<String, String> parseLoginMap(String response) {
        return parseLoginResponse(response);
    }

    public static HashMap<String, String> parseRegisterResult(String response) {
        return parseLoginResponse(response);
    }

    public static UserInfo parseUserInfo(String response) {
        UserInfo userInfo = new UserInfo();
        // Because UserInfo is a HashMap, every top-level key is copied in. On a parse failure it
        // holds just code "-1" and the error msg.
        userInfo.putAll(parseMap(response));
        return userInfo;
    }

    /**
     * 应答的 code 取为整数，无法解析时为 -1。
     */
    public static int parseSubmitStatus(String response) {
        try {
            // A missing code gives Integer.parseInt(null), which throws NumberFormatException and
            // returns -1, as does any non-numeric code. For example, "0" gives 0 and the
            // parse-error code "-1" also gives -1.
            return Integer.parseInt(parseMap(response).get("code"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int parseSessionStatus(String response) {
        return parseSubmitStatus(response);
    }

    public static ApiResponse parseVersionInfo(String response) {
        ApiResponse info = fromJson(response, ApiResponse.class);
        // fromJson returns null for malformed, null or empty text, so the caller always receives
        // an object, with code -1 in that case.
        if (info == null) {
            info = new ApiResponse();
            info.setCode(Integer.parseInt(CODE_PARSE_ERROR));
        }
        return info;
    }

    /**
     * 推送消息的文字即一个 RemoteMessage 的 JSON；无法解析时得到一条 type 为 0 的空消息，不会被处理。
     */
    public static RemoteMessage parseRemoteMessage(String message, Context context) {
        RemoteMessage remoteMessage = fromJson(message, RemoteMessage.class);
        // Falls back to an empty message whose type is 0, so callers never receive null.
        return remoteMessage != null ? remoteMessage : new RemoteMessage();
    }

    /**
     * 云端远程任务列表；请求失败（code 不为 "0"）或无法解析时为 null。
     */
    public static ArrayList<RemoteMessage> parseRemoteMessages(Context context, String response) {
        return parseList(response, new TypeToken<ArrayList<RemoteMessage>>() {
        }.getType());
    }

    /**
     * 门锁列表（也是本机缓存的门锁列表文件的内容）；请求失败或无法解析时为 null。
     */
    public static CurrentLock parseCurrentLock(String response) {
        // parseList runs first, so a failed code or unreadable text returns null before the whole
        // answer is mapped onto CurrentLock.
        ArrayList<LockInfo> lockInfos = parseList(response, new TypeToken<ArrayList<LockInfo>>() {
        }.getType());
        CurrentLock currentLock = lockInfos != null ? fromJson(response, CurrentLock.class) : null;
        if (currentLock != null) {
            currentLock.setLockInfos(lockInfos);
        }
        return currentLock;
    }

    public static CurrentLock parseLockList(String response) {
        return parseCurrentLock(response);
    }

    public static CurrentLock parseCachedUser(String response) {
        return parseCurrentLock(response);
    }

    /**
     * 单把门锁的信息，code、msg 也在其中。
     */
    public static LockInfo parseLockInfo(String response) {
        LockInfo lockInfo = fromJson(response, LockInfo.class);
        if (lockInfo == null) {
            lockInfo = new LockInfo();
            lockInfo.setCode(Integer.parseInt(CODE_PARSE_ERROR));
        }
        return lockInfo;
    }

    public static ArrayList<KeyInfo> parseKeyInfoList(String response) {
        ArrayList<KeyInfo> keys = parseList(response, new TypeToken<ArrayList<KeyInfo>>() {
        }.getType());
        // Failure gives an empty list instead of null, so callers cannot tell a failed request
        // from a lock with no keys.
        return keys != null ? keys : new ArrayList<KeyInfo>();
    }

    public static ArrayList<KeyInfo> parseKeyList(String response) {
        return parseKeyInfoList(response);
    }

    public static ArrayList<KeyInfo> parseUserKeys(String response) {
        return parseKeyInfoList(response);
    }

    public static ArrayList<UnlockRecord> parseUnlockRecords(String response) {
        ArrayList<UnlockRecord> records = parseList(response, new TypeToken<ArrayList<UnlockRecord>>() {
        }.getType());
        // As with keys, both a failure and an empty record list come back as an empty list.
        return records != null ? records : new ArrayList<UnlockRecord>();
    }

    /**
     * 通知列表，每条记下所属用户。
     */
    public static ArrayList<Prompt> parsePrompts(String response, String userId) {
        ArrayList<Prompt> prompts = parseList(response, new TypeToken<ArrayList<Prompt>>() {
        }.getType());
        if (prompts == null) {
            return new ArrayList<>();
        }
        // New formatters are created on each call because SimpleDateFormat is not thread-safe.
        // Both use the device's default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.CHINA);
        String today = day.format(new Date());
        for (Prompt prompt : prompts) {
            prompt.setUser_id(userId);
            String date = day.format(new Date(prompt.getCreatTime()));
            // A notice created on the current device day shows as 今天; any other notice shows its
            // yyyy-MM-dd day.
            prompt.setTimeTt(today.equals(date) ? "今天" : date);
            prompt.setTimeTc(clock.format(new Date(prompt.getCreatTime())));
        }
        // 同一天的通知成组，组首的一条显示日期
        for (int i = 0; i < prompts.size(); i++) {
            // Only neighbours in list order are compared, so a day split by another day's notice
            // forms two groups. For example, the days A, A, B get HEAD, END, SINGLE, and A, B, A
            // get SINGLE three times.
            String date = prompts.get(i).getTimeTt();
            boolean samePrevious = i > 0 && date.equals(prompts.get(i - 1).getTimeTt());
            boolean sameNext = i < prompts.size() - 1 && date.equals(prompts.get(i + 1).getTimeTt());
            prompts.get(i).setPosInui(samePrevious ? (sameNext ? Prompt.POSITION_BODY : Prompt.POSITION_END)
                    : (sameNext ? Prompt.POSITION_HEAD : Prompt.POSITION_SINGLE));
        }
        return prompts;
    }

    /**
     * 成功应答（code 为 "0"）中 data 数组的各项；失败或无法解析时为 null。
     */
    private static <T> ArrayList<T> parseList(String response, Type listType) {
        try {
            JSONObject json = new JSONObject(response);
            // optString gives "0" for both a string and a numeric code, so either form counts as
            // success.
            if (!"0".equals(json.optString("code"))) {
                return null;
            }
            JSONArray data = json.optJSONArray("data");
            if (data == null) {
                // A successful answer without a data array gives an empty list, not null, so
                // callers can tell it apart from a failure.
                return new ArrayList<>();
            }
            // Round-trips the array through its JSON text so that Gson maps each item by field
            // name.
            return gson.fromJson(data.toString(), listType);
        } catch (JSONException | JsonParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns null for malformed JSON, and also for null or empty input, which Gson itself maps to
     * null.
     */
    private static <T> T fromJson(String response, Class<T> type) {
        try {
            return gson.fromJson(response, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
