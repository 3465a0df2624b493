/*
 * Stores user information as a HashMap of the answer's keys, filled by
 * ResponseParser.parseUserInfo from parseMap. The getters and setters read and write the fixed
 * keys nickname, portrait and mobile, and value turns a missing entry into "".
 */
package cn.quaravio.silk.bean;

import java.util.HashMap;

/**
 * 用户信息：云端应答的各字段（code、msg、nickname、portrait、mobile ...）按名保存，
 * 所以既可当作 HashMap 读取，也可用下面的方法读取。缺少的字段读作空字符串。
 */
public class UserInfo extends HashMap<String, String> {

    public String getCode() {
        return value("code");
    }

    public String getMsg() {
        return value("msg");
    }

    public String getUserName() {
        return value("nickname");
    }

    public void setUserName(String userName) {
        put("nickname", userName);
    }

    public String getUserAvatar() {
        return value("portrait");
    }

    public void setUserAvatar(String userAvatar) {
        put("portrait", userAvatar);
    }

    public String getMobile() {
        return value("mobile");
    }

    public void setMobile(String mobile) {
        put("mobile", mobile);
    }

    private String value(String key) {
        // A key that is present with a null value also reads as "".
        String value = get(key);
        return value == null ? "" : value;
    }
}
