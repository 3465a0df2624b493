/* Stand-in for the lock cloud server (not served here): a small HTTP server on this machine that
 * answers the paths of cn.quaravio.silk.api.ApiUrls from its own in-memory state; see README
 * "Stand-ins". */
package cn.quaravio.silk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The lock cloud: accounts and sessions (one session per account: a login elsewhere ends the
 * older one), phone-key certificates, locks bound to accounts by the lock-auth uploads, keys,
 * unlock records, notices, remote-unlock tasks and the app version. Every answer is a JSON object
 * with "code" ("0" for success) and "msg" at the top level; lists go in a "data" array. GET and
 * POST are answered alike. The lock's own side (asking for a remote unlock, reporting how a task
 * ended, recording an unlock) and the text message gateway are the Java methods below.
 */
public class LockCloudServer {

    public static final String CODE_OK = "0";
    public static final String CODE_SESSION_INVALID = "1001";
    public static final String CODE_PASSWORD_WRONG = "1008";
    public static final String CODE_MOBILE_WRONG = "1010";
    public static final String CODE_PASSWORD_LOCKED = "1016";
    public static final String CODE_SMS_CODE_WRONG = "1020";
    public static final String CODE_MOBILE_REGISTERED = "1021";
    public static final String CODE_UNREGISTERED = "1025";
    public static final String CODE_CERT_EXISTS = "4012";
    public static final String CODE_CERT_MISSING = "4013";
    public static final String CODE_TASK_CLOSED = "4107";
    public static final String CODE_NO_UNLOCK = "4109";
    public static final String CODE_TASK_HANDLED = "4111";
    public static final String CODE_TASK_TIMED_OUT = "4113";
    public static final String CODE_LOCK_UNKNOWN = "4201";
    public static final String CODE_KEY_UNKNOWN = "4202";

    /** A remote-unlock task that nobody handles ends after this long. */
    public static final long TASK_LIFETIME_MS = 90_000L;
    private static final int MAX_PASSWORD_ERRORS = 5;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<>();          // by user id
    private final Map<String, String> sessions = new HashMap<>();           // session id -> user id
    private final Map<String, String> smsCodes = new HashMap<>();           // mobile -> code sent
    private final Map<String, String> newUserDevices = new HashMap<>();     // device id -> new user id
    private final Map<String, Device> devices = new HashMap<>();            // user id + device id
    private final Map<String, Lock> locks = new LinkedHashMap<>();          // by upper-case lock sn
    private final Map<String, RemoteTask> tasks = new LinkedHashMap<>();    // by task id
    private final List<Notice> notices = new ArrayList<>();
    private final List<Map<String, String>> authUploads = new ArrayList<>();
    private final List<byte[]> files = new ArrayList<>();
    private int nextUserId = 10001;
    private int nextTaskId = 1001;
    private int latestVersionCode;
    private String latestVersionName = "";

    private LockCloudServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at the given port (0: any free port). */
    public static LockCloudServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LockCloudServer server = new LockCloudServer(http);
        http.createContext("/cloud/", server::handle);
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    /** The server root to give the app (ApiUrls.setServerUrl). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/cloud";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- the other sides

    /** The code last sent by text message to this mobile, or null. */
    public synchronized String sentSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Whether the account of this mobile has quick unlock on (the app's quick-open setting). */
    public synchronized boolean quickUnlock(String mobile) {
        User user = userByMobile(mobile);
        return user != null && user.quickUnlock;
    }

    /** Signs an account in as a login would; returns {user id, session id}. */
    public synchronized String[] signIn(String mobile) {
        User user = userByMobile(mobile);
        if (user == null) {
            user = newUser(mobile);
        }
        return new String[]{user.id, newSession(user)};
    }

    /** Binds a lock to an account, as the lock-auth upload of its first key does. */
    public synchronized void bindLock(String lockSn, String userId, String name) {
        Lock lock = lock(lockSn, true);
        lock.keys.putIfAbsent(userId, new Key(userId));
        if (lock.ownerId == null) {
            lock.ownerId = userId;
        }
        if (name != null) {
            lock.name = name;
        }
    }

    /** The lock records an unlock by an account's key. */
    public synchronized void recordUnlock(String lockSn, String userId, int type, int operationType) {
        Lock lock = lock(lockSn, true);
        User user = users.get(userId);
        JSONObject record = new JSONObject();
        put(record, "timestamp", System.currentTimeMillis());
        put(record, "userId", userId);
        put(record, "user_name", user != null ? user.nickname : "");
        put(record, "user_avatar", user != null ? user.portrait : "");
        put(record, "type", type);
        put(record, "operationType", operationType);
        lock.records.add(0, record);
    }

    /** The lock asks its accounts to open it remotely; returns the task id. */
    public synchronized String requestRemoteUnlock(String lockSn, String caller) {
        RemoteTask task = new RemoteTask();
        task.tid = String.valueOf(nextTaskId++);
        task.lockSn = lockSn;
        task.caller = caller;
        task.rand = Integer.toHexString(random.nextInt());
        task.code = String.valueOf(100000 + random.nextInt(900000));
        task.created = System.currentTimeMillis();
        tasks.put(task.tid, task);
        return task.tid;
    }

    /** The lock reports how a task ended (closeReason: 0 opened, 1 refused, 2 timed out ...). */
    public synchronized void closeRemoteTask(String tid, String closeReason) {
        RemoteTask task = tasks.get(tid);
        if (task != null) {
            task.closeReason = closeReason;
        }
    }

    /** The answer a task's handler submitted (its fields and "data" decoded), or null. */
    public synchronized Map<String, String> remoteTaskDeal(String tid) {
        RemoteTask task = tasks.get(tid);
        return task == null || task.deal == null ? null : new HashMap<>(task.deal);
    }

    /** The lock-auth data uploaded so far, each with its path, uid (lock sn), data, sign and user. */
    public synchronized List<Map<String, String>> authUploads() {
        return new ArrayList<>(authUploads);
    }

    /** Posts a notice to an account. */
    public synchronized void addNotice(String userId, String lockSn, String title, String content) {
        Notice notice = new Notice();
        notice.id = notices.size() + 1;
        notice.userId = userId;
        notice.lockSn = lockSn;
        notice.title = title;
        notice.content = content;
        notice.time = System.currentTimeMillis();
        notices.add(notice);
    }

    /** The lock's side publishes its firmware: the version the lock runs, the newest one and what that brings. */
    public synchronized void publishLockVersion(String lockSn, String currentVersion, String newVersion, String descript) {
        Lock lock = lock(lockSn, true);
        lock.currentVersion = currentVersion;
        lock.newVersion = newVersion;
        lock.descript = descript;
    }

    /** Publishes a new app version. */
    public synchronized void publishVersion(int versionCode, String versionName) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/cloud".length());
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> params = params(exchange);
            if (path.startsWith("/files/")) {
                body = file(path);
                type = "image/jpeg";
            } else if (path.startsWith("/page/")) {
                body = ("<html><body><h3>" + path.substring(6) + "</h3></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = answer(path, params);
                }
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            body = reply("9999", "请求参数错误").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) {
        switch (path) {
            case "/user/sms/send":
                return sendSmsCode(p);
            case "/user/sms/verify":
                return checkSmsCode(p) ? reply(CODE_OK, "验证成功") : reply(CODE_SMS_CODE_WRONG, "验证码错误");
            case "/user/login":
                return login(p);
            case "/time":
                return put(reply(CODE_OK, "成功"), "time", System.currentTimeMillis());
            case "/app/version":
                return version(p);
            case "/unlock/request":
            case "/unlock/check":
                return unlockCheck(p);
            case "/user/register":   // a new user's details open the session of the phone that logged in
                if (sessionUser(p) == null && newUserDevices.containsKey(p.get("deviceId"))) {
                    p.put("sessionId", newSession(users.get(newUserDevices.remove(p.get("deviceId")))));
                }
                break;
            case "/file/upload":   // a new user's avatar comes before the details that open its session
                if (sessionUser(p) != null || !newUserDevices.isEmpty()) {
                    files.add(Base64.getMimeDecoder().decode(p.getOrDefault("data", "")));
                    return put(reply(CODE_OK, "上传成功"), "data", url() + "/files/" + (files.size() - 1) + ".jpg");
                }
                break;
            default:
                break;
        }
        User user = sessionUser(p);
        if (user == null) {
            return path.matches("/(user|device|cert|lock|key|remote|notice|file)/.*")
                    ? reply(CODE_SESSION_INVALID, "登录已失效，请重新登录") : null;
        }
        switch (path) {
            case "/user/logout":
                sessions.remove(sessionId(p));
                return reply(CODE_OK, "已退出");
            case "/user/register":
                user.nickname = p.getOrDefault("nickname", user.nickname);
                user.portrait = p.getOrDefault("avatarUrl", user.portrait);
                user.password = p.getOrDefault("password", user.password);
                return put(put(reply(CODE_OK, "注册成功"), "sessionId", sessionId(p)), "userId", user.id);
            case "/user/info":
                return userInfo(user);
            case "/user/nickname":
                user.nickname = p.get("nickname");
                return reply(CODE_OK, "修改成功");
            case "/user/avatar":
                user.portrait = p.get("avatarUrl");
                return reply(CODE_OK, "修改成功");
            case "/user/mobile":
                return changeMobile(user, p);
            case "/user/password/verify":
                return checkPassword(user, p.get("password"));
            case "/user/password/modify": {
                JSONObject check = checkPassword(user, p.get("oldPassword"));
                if (CODE_OK.equals(check.optString("code"))) {
                    user.password = p.get("newPassword");
                }
                return check;
            }
            case "/user/password/update":
                return checkPassword(user, p.get("password"));
            case "/user/password/set":
                user.password = p.get("password");
                user.passwordErrors = 0;
                return reply(CODE_OK, "密码已设置");
            case "/user/quickUnlock":
                user.quickUnlock = "true".equals(p.get("quickUnlock")) || "1".equals(p.get("quickUnlock"));
                return reply(CODE_OK, "设置成功");
            case "/device/key":
                return certificate(issueCertificate(user, p));
            case "/cert/create":
                return devices.containsKey(user.id + p.get("deviceId"))
                        ? reply(CODE_CERT_EXISTS, "证书已存在") : certificate(issueCertificate(user, p));
            case "/cert/get": {
                Device device = devices.get(user.id + p.get("deviceId"));
                return device == null ? reply(CODE_CERT_MISSING, "证书不存在") : certificate(device);
            }
            case "/lock/auth/user":
            case "/lock/auth/key":
                return authUpload(user, path, p);
            case "/lock/auth/mobile":
                return lockOf(user, p) == null ? reply(CODE_LOCK_UNKNOWN, "门锁不存在") : reply(CODE_OK, "提交成功");
            case "/lock/list":
                return lockList(user);
            case "/remote/tasks":
                return remoteTasks(user);
            case "/remote/task/state":
                return taskState(p.get("tid"));
            case "/remote/task/deal":
                return dealTask(user, p);
            case "/notice/list":
                return noticeList(user, p);
            case "/notice/read":   // the newest notice shown: it and the older ones are read
                for (Notice notice : notices) {
                    if (notice.id <= parseInt(p.get("nid"), 0) && notice.userId.equals(user.id)) {
                        notice.read = true;
                    }
                }
                return reply(CODE_OK, "成功");
            case "/lock/mode":
                return switchMode(user, p);
            default:
                break;
        }
        Lock lock = lockOf(user, p);
        if (lock == null) {
            return reply(CODE_LOCK_UNKNOWN, "门锁不存在");
        }
        Key key = lock.keys.get(user.id);
        if (path.startsWith("/key/") && !path.equals("/key/close")) {   // the key the request names
            key = namedKey(lock, p);
            if (key == null) {
                return reply(CODE_KEY_UNKNOWN, "钥匙不存在");
            }
        }
        switch (path) {
            case "/lock/info":
                return lockJson(lock, user, reply(CODE_OK, "成功"));
            case "/lock/careRemote":
                key.careRemote = "true".equals(p.get("care")) ? 1 : 0;
                return reply(CODE_OK, "设置成功");
            case "/lock/name":
                lock.name = p.get("displayName");
                return reply(CODE_OK, "修改成功");
            case "/lock/admin":
                lock.ownerId = user.id;
                return reply(CODE_OK, "成功");
            case "/lock/records":
                return records(lock, p);
            case "/lock/keys":
                return keyList(lock, null);
            case "/lock/user/keys":
                return keyList(lock, p.get("name"));
            case "/key/name":
            case "/key/remark":
            case "/key/user":
                key.displayName = p.getOrDefault("displayName", key.displayName);
                key.avatar = p.getOrDefault("avatarUrl", key.avatar);
                return reply(CODE_OK, "修改成功");
            case "/key/avatar":
                key.avatar = p.get("avatarUrl");
                return reply(CODE_OK, "修改成功");
            case "/key/operate":
                key.operating = true;
                return reply(CODE_OK, "成功");
            case "/key/operate/cancel":
                key.operating = false;
                return reply(CODE_OK, "已取消");
            case "/key/close":
                lock.keys.remove(user.id);
                return reply(CODE_OK, "钥匙已关闭");
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject sendSmsCode(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches("\\d{5,15}")) {
            return reply(CODE_MOBILE_WRONG, "手机号码错误");
        }
        smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        return reply(CODE_OK, "验证码已发送");
    }

    /** The app sends the code it was given as the MD5 of its text (FileUtils.encode). */
    private boolean checkSmsCode(Map<String, String> p) {
        String sent = smsCodes.get(p.get("mobile"));
        String code = p.get("code");
        return sent != null && code != null && (code.equals(sent) || code.equalsIgnoreCase(md5(sent)));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject login(Map<String, String> p) {
        String mobile = p.get("mobile");
        User user = userByMobile(mobile);
        boolean isNew = false;
        if (p.containsKey("password") && !"2".equals(p.get("type"))) {
            if (user == null) {
                return reply(CODE_UNREGISTERED, "该手机号未注册");
            }
            JSONObject check = checkPassword(user, p.get("password"));
            if (!CODE_OK.equals(check.optString("code"))) {
                return check;
            }
        } else {
            if (!checkSmsCode(p)) {
                return reply(CODE_SMS_CODE_WRONG, "验证码错误");
            }
            smsCodes.remove(mobile);
            if (user == null) {
                user = newUser(mobile);
                isNew = true;
            }
        }
        JSONObject answer = reply(CODE_OK, "登录成功");
        put(answer, "sessionId", newSession(user));
        put(answer, "userId", user.id);
        put(answer, "quickUnlock", user.quickUnlock ? "1" : "0");
        put(answer, "haveLocks", String.valueOf(!locksOf(user).isEmpty()));
        if (isNew) {
            put(answer, "new", "1");
            newUserDevices.put(p.get("deviceId"), user.id);
        }
        return answer;
    }

    private JSONObject checkPassword(User user, String password) {
        if (user.passwordErrors >= MAX_PASSWORD_ERRORS) {
            return reply(CODE_PASSWORD_LOCKED, "密码错误次数过多，请1小时后再试");
        }
        if (user.password == null || !user.password.equals(password)) {
            user.passwordErrors++;
            return put(reply(CODE_PASSWORD_WRONG, "密码错误"), "leftPwdInputTimes",
                    String.valueOf(MAX_PASSWORD_ERRORS - user.passwordErrors));
        }
        user.passwordErrors = 0;
        return reply(CODE_OK, "验证成功");
    }

    private JSONObject changeMobile(User user, Map<String, String> p) {
        String mobile = p.get("mobile");
        if (userByMobile(mobile) != null) {
            return reply(CODE_MOBILE_REGISTERED, "该手机号码已注册");
        }
        if (!checkSmsCode(p)) {
            return reply(CODE_SMS_CODE_WRONG, "验证码错误");
        }
        smsCodes.remove(mobile);
        user.mobile = mobile;
        return reply(CODE_OK, "修改成功");
    }

    private JSONObject userInfo(User user) {
        JSONObject answer = reply(CODE_OK, "成功");
        put(answer, "nickname", user.nickname);
        put(answer, "portrait", user.portrait);
        put(answer, "mobile", user.mobile);
        put(answer, "newVersion", "false");
        boolean unread = false;
        for (Notice notice : notices) {
            unread |= notice.userId.equals(user.id) && !notice.read;
        }
        return put(answer, "unreadNotice", String.valueOf(unread));
    }

    private Device issueCertificate(User user, Map<String, String> p) {
        Device device = new Device();
        byte[] uid = new byte[8];
        random.nextBytes(uid);
        device.uid = Base64.getEncoder().encodeToString(uid);
        JSONObject cert = new JSONObject();
        put(cert, "uid", device.uid);
        put(cert, "userId", user.id);
        put(cert, "deviceId", p.get("deviceId"));
        put(cert, "publicKey", p.get("publicKey"));
        put(cert, "producer", p.get("producer"));
        device.cert = Base64.getEncoder().encodeToString(cert.toString().getBytes(StandardCharsets.UTF_8));
        devices.put(user.id + p.get("deviceId"), device);
        return device;
    }

    private JSONObject certificate(Device device) {
        return put(put(reply(CODE_OK, "成功"), "cert", device.cert), "uid", device.uid);
    }

    // ---------------------------------------------------------------- locks and keys

    private JSONObject authUpload(User user, String path, Map<String, String> p) {
        String lockSn = p.get("uid");
        if (lockSn == null || lockSn.isEmpty()) {
            return reply("9999", "缺少门锁编号");
        }
        Map<String, String> upload = new HashMap<>();
        upload.put("path", path);
        upload.put("uid", lockSn);
        upload.put("data", p.get("data"));
        upload.put("sign", p.get("sign"));
        upload.put("userId", user.id);
        authUploads.add(upload);
        bindLock(lockSn, user.id, null);
        return reply(CODE_OK, "提交成功");
    }

    private JSONObject lockList(User user) {
        JSONArray data = new JSONArray();
        for (Lock lock : locksOf(user)) {
            data.put(lockJson(lock, user, new JSONObject()));
        }
        JSONObject answer = reply(CODE_OK, "成功");
        put(answer, "total", data.length());
        put(answer, "firmware_update", false);
        boolean unread = false;
        for (Notice notice : notices) {
            unread |= notice.userId.equals(user.id) && !notice.read;
        }
        put(answer, "hasNotic", unread);
        return put(answer, "data", data);
    }

    private JSONObject lockJson(Lock lock, User user, JSONObject json) {
        Key key = lock.keys.get(user.id);
        put(json, "id", lock.sn);
        put(json, "lockSn", lock.sn);
        put(json, "name", lock.name);
        put(json, "userId", user.id);
        put(json, "lockMode", lock.mode);
        put(json, "careRemote", key != null ? key.careRemote : 0);
        // Remote unlock is the lock owner's right.
        put(json, "remoteAuth", user.id.equals(lock.ownerId) ? 1 : 0);
        put(json, "currentVersion", lock.currentVersion);
        put(json, "newVersion", lock.newVersion);
        put(json, "descript", lock.descript);
        // The lock page shows its latest unlocks and its users.
        JSONArray records = new JSONArray();
        for (int i = 0; i < Math.min(3, lock.records.size()); i++) {
            records.put(lock.records.get(i));
        }
        put(json, "unlockRecords", records);
        put(json, "keyInfos", keyList(lock, null).optJSONArray("data"));
        return json;
    }

    private JSONObject switchMode(User user, Map<String, String> p) {
        JSONObject data = decodeJson(p.get("data"));
        Lock lock = data == null ? null : locks.get(data.optString("lockId").toUpperCase());
        if (lock == null || !lock.keys.containsKey(user.id)) {
            return reply(CODE_LOCK_UNKNOWN, "门锁不存在");
        }
        lock.mode = data.optInt("mode");
        return reply(CODE_OK, "切换成功");
    }

    private JSONObject records(Lock lock, Map<String, String> p) {
        int page = Math.max(1, parseInt(p.get("page"), 1));
        int size = Math.max(1, parseInt(p.get("pageSize"), 20));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(lock.records.size(), page * size); i++) {
            data.put(lock.records.get(i));
        }
        return put(reply(CODE_OK, "成功"), "data", data);
    }

    private JSONObject keyList(Lock lock, String userName) {
        JSONArray data = new JSONArray();
        for (Key key : lock.keys.values()) {
            User keyUser = users.get(key.userId);
            String nick = keyUser != null ? keyUser.nickname : "";
            if (userName != null && !userName.equals(nick)) {
                continue;
            }
            JSONObject json = new JSONObject();
            put(json, "userId", Long.parseLong(key.userId));
            put(json, "userNick", nick);
            put(json, "userPortrait", key.avatar != null ? key.avatar : keyUser != null ? keyUser.portrait : "");
            // None set: null, which the app reads as no display name.
            put(json, "displayName", key.displayName != null ? key.displayName : JSONObject.NULL);
            put(json, "admin", key.userId.equals(lock.ownerId));
            // The same key as the user-key screens read it: the phone key of that account.
            put(json, "user_name", nick);
            put(json, "user_avatar", json.optString("userPortrait"));
            put(json, "sn", key.sn);
            put(json, "keyType", "手机");
            put(json, "type", 2);
            data.put(json);
        }
        return put(reply(CODE_OK, "成功"), "data", data);
    }

    /** An unlock by the mobile's account on any of its locks since "time" (ms, 0: at any time). */
    private JSONObject unlockCheck(Map<String, String> p) {
        User user = userByMobile(p.get("mobile"));
        if (user == null) {
            return reply(CODE_MOBILE_WRONG, "手机号码错误");
        }
        long since = parseLong(p.get("time"), 0);
        for (Lock lock : locksOf(user)) {
            for (JSONObject record : lock.records) {
                if (user.id.equals(record.optString("userId")) && record.optLong("timestamp") > since) {
                    return put(reply(CODE_OK, "已开锁"), "time", record.optLong("timestamp"));
                }
            }
        }
        return put(reply(CODE_NO_UNLOCK, "未检测到开锁"), "time", System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- remote unlock

    private JSONObject remoteTasks(User user) {
        JSONArray data = new JSONArray();
        for (RemoteTask task : tasks.values()) {
            Lock lock = locks.get(task.lockSn.toUpperCase());
            if (state(task) == null && lock != null && lock.keys.containsKey(user.id)) {
                JSONObject json = new JSONObject();
                put(json, "type", 2);
                put(json, "tid", task.tid);
                put(json, "lockSn", task.lockSn);
                put(json, "lockName", lock.name);
                put(json, "caller", task.caller);
                put(json, "userId", user.id);
                put(json, "rand", task.rand);
                put(json, "code", task.code);
                put(json, "timestampe", task.created);
                put(json, "title", "远程开锁呼叫中...");
                put(json, "content", "门锁" + lock.name + "请求远程开锁");
                data.put(json);
            }
        }
        return put(reply(CODE_OK, "成功"), "data", data);
    }

    /** null while the task waits for a handler, else the code it ended with. */
    private String state(RemoteTask task) {
        if (task.closeReason != null) {
            return CODE_TASK_CLOSED;
        }
        if (task.deal != null) {
            return CODE_TASK_HANDLED;
        }
        return System.currentTimeMillis() - task.created > TASK_LIFETIME_MS ? CODE_TASK_TIMED_OUT : null;
    }

    private JSONObject taskState(String tid) {
        RemoteTask task = tasks.get(tid);
        JSONObject answer;
        String state = task == null ? CODE_TASK_TIMED_OUT : state(task);
        if (state == null) {
            answer = reply(CODE_OK, "等待处理");
        } else if (CODE_TASK_CLOSED.equals(state)) {
            answer = put(reply(state, "远程开锁任务已关闭"), "closeReason", task.closeReason);
        } else if (CODE_TASK_HANDLED.equals(state)) {
            User handler = users.get(task.deal.get("userId"));
            answer = reply(state, "任务已被处理");
            put(answer, "userName", handler != null ? handler.nickname : "");
            put(answer, "mobile", handler != null ? handler.mobile : "");
            put(answer, "result", task.deal.get("result"));
        } else {
            answer = reply(state, "远程开锁任务已超时");
        }
        return put(answer, "tid", tid);
    }

    private JSONObject dealTask(User user, Map<String, String> p) {
        String tid = p.get("taskId");
        RemoteTask task = tasks.get(tid);
        if (task == null || state(task) != null) {
            return put(reply(CODE_TASK_CLOSED, "任务已结束"), "tid", tid);
        }
        Map<String, String> deal = new HashMap<>();
        JSONObject data = decodeJson(p.get("data"));
        if (data != null) {
            for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String name = keys.next();
                deal.put(name, data.optString(name));
            }
        }
        deal.put("keyId", p.get("keyId"));
        deal.put("sign", p.get("sign"));
        deal.put("userId", user.id);
        task.deal = deal;
        return put(reply(CODE_OK, "已提交"), "tid", tid);
    }

    // ---------------------------------------------------------------- notices, version, files

    private JSONObject noticeList(User user, Map<String, String> p) {
        int page = Math.max(1, parseInt(p.get("page"), 1));
        int size = Math.max(1, parseInt(p.get("pageSize"), 20));
        String lockSn = p.get("lockId");
        List<Notice> own = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice notice = notices.get(i);
            if (notice.userId.equals(user.id) && (lockSn == null || lockSn.equalsIgnoreCase(notice.lockSn))) {
                own.add(notice);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(own.size(), page * size); i++) {
            Notice notice = own.get(i);
            JSONObject json = new JSONObject();
            put(json, "id", notice.id);
            put(json, "type", "1");
            put(json, "title", notice.title);
            put(json, "content", notice.content);
            put(json, "digest", notice.content);
            put(json, "lockSn", notice.lockSn);
            put(json, "isRead", notice.read);
            put(json, "creatTime", notice.time);
            data.put(json);
        }
        return put(reply(CODE_OK, "成功"), "data", data);
    }

    private JSONObject version(Map<String, String> p) {
        JSONObject data = decodeJson(p.get("data"));
        int versionCode = data == null ? 0 : data.optInt("versionCode");
        boolean newer = latestVersionCode > versionCode;
        JSONObject answer = reply(CODE_OK, "成功");
        put(answer, "newVersion", newer);
        put(answer, "versionName", latestVersionName);
        put(answer, "newVersionName", latestVersionName);
        put(answer, "title", newer ? "发现新版本" : "已是最新版本");
        put(answer, "content", newer ? "新版本 " + latestVersionName : "");
        put(answer, "updateContent", newer ? "新版本 " + latestVersionName : "");
        put(answer, "type", "0");
        put(answer, "apkSize", "");
        return put(answer, "downloadUrl", newer ? url() + "/files/app.apk" : "");
    }

    private byte[] file(String path) {
        String name = path.substring("/files/".length()).replace(".jpg", "");
        synchronized (this) {
            int index = parseInt(name, -1);
            return index >= 0 && index < files.size() ? files.get(index) : null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private User newUser(String mobile) {
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.mobile = mobile;
        user.nickname = mobile;
        users.put(user.id, user);
        return user;
    }

    private String newSession(User user) {
        if (user.sessionId != null) {
            sessions.remove(user.sessionId);
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        user.sessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(user.sessionId, user.id);
        return user.sessionId;
    }

    private User userByMobile(String mobile) {
        for (User user : users.values()) {
            if (user.mobile.equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private static String sessionId(Map<String, String> p) {
        return p.containsKey("sid") ? p.get("sid") : p.get("sessionId");
    }

    private User sessionUser(Map<String, String> p) {
        String userId = sessions.get(sessionId(p));
        return userId == null ? null : users.get(userId);
    }

    private Lock lock(String lockSn, boolean create) {
        Lock lock = locks.get(lockSn.toUpperCase());
        if (lock == null && create) {
            lock = new Lock();
            lock.sn = lockSn;
            lock.name = lockSn;
            locks.put(lockSn.toUpperCase(), lock);
        }
        return lock;
    }

    /** The request's lock ("lockId", or the lock of the key "keyId") when the account holds a key of it. */
    private Lock lockOf(User user, Map<String, String> p) {
        String lockSn = p.get("lockId");
        Lock lock = lockSn == null ? null : lock(lockSn, false);
        if (lockSn == null) {   // a key named by its sn alone
            for (Lock own : locksOf(user)) {
                for (Key key : own.keys.values()) {
                    if (key.sn.equals(p.get("keyId"))) {
                        lock = own;
                    }
                }
            }
        }
        return lock != null && lock.keys.containsKey(user.id) ? lock : null;
    }

    /** The lock's key that a request names: by its sn ("keyId") or by its user's name ("name", "user"). */
    private Key namedKey(Lock lock, Map<String, String> p) {
        String name = p.containsKey("name") ? p.get("name") : p.get("user");
        for (Key key : lock.keys.values()) {
            User keyUser = users.get(key.userId);
            if (key.sn.equals(p.get("keyId")) || keyUser != null && keyUser.nickname.equals(name)) {
                return key;
            }
        }
        return null;
    }

    private List<Lock> locksOf(User user) {
        List<Lock> own = new ArrayList<>();
        if (user != null) {
            for (Lock lock : locks.values()) {
                if (lock.keys.containsKey(user.id)) {
                    own.add(lock);
                }
            }
        }
        return own;
    }

    private static JSONObject decodeJson(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = base64.contains("-") || base64.contains("_")
                    ? Base64.getUrlDecoder().decode(base64.trim()) : Base64.getMimeDecoder().decode(base64);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        decodeForm(body.toString("UTF-8"), params);
        return params;
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static JSONObject reply(String code, String msg) {
        return put(put(new JSONObject(), "code", code), "msg", msg);
    }

    private static JSONObject put(JSONObject json, String name, Object value) {
        try {
            return json.put(name, value == null ? "" : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static class User {
        String id;
        String mobile;
        String nickname;
        String portrait = "";
        String password;
        String sessionId;
        boolean quickUnlock;
        int passwordErrors;
    }

    private static class Device {
        String cert;
        String uid;
    }

    private static class Lock {
        String sn;
        String name;
        String ownerId;
        int mode;
        String currentVersion = "1.0.0";   // until the lock's side publishes its firmware
        String newVersion = "1.0.0";
        String descript = "";
        final Map<String, Key> keys = new LinkedHashMap<>();
        final List<JSONObject> records = new ArrayList<>();
    }

    private static class Key {
        final String userId;
        final String sn = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String displayName;
        String avatar;
        int careRemote;
        boolean operating;

        Key(String userId) {
            this.userId = userId;
        }
    }

    private static class RemoteTask {
        String tid;
        String lockSn;
        String caller;
        String rand;
        String code;
        long created;
        Map<String, String> deal;
        String closeReason;
    }

    private static class Notice {
        int id;
        String userId;
        String lockSn;
        String title;
        String content;
        long time;
        boolean read;
    }
}
