/*
 * Checks how the cloud's JSON answers become string maps, status codes, a lock list, task
 * messages, prompts and user keys. It also checks that only a successful login stores the user id
 * in preferences. Each test feeds literal JSON strings and reads the parsed values back. The login
 * test shares the "user_unique_id" preference with the rest of the app, so it resets that value
 * first.
 */
package cn.quaravio.silk.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.quaravio.silk.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/** The answers of the lock cloud as the screens and services read them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void mapTakesTopLevelFieldsAndMarksUnreadableAnswers() {
        // Numbers in the JSON come back as strings, so tid 1002 is read as "1002" and every map
        // value is a String.
        HashMap<String, String> map = ResponseParser.parseResultMap("{\"code\":\"4111\",\"tid\":1002,\"userName\":\"张三\"}");
        assertEquals("4111", map.get("code"));
        assertEquals("1002", map.get("tid"));
        assertEquals("张三", map.get("userName"));
        // Text that is not JSON still gives a map, with code "-1". An empty answer gives status -1
        // instead of throwing, and a code string such as "1001" is read as the int 1001.
        assertEquals("-1", ResponseParser.parseResponse("<html>502</html>").get("code"));
        assertEquals(-1, ResponseParser.parseSessionStatus(""));
        assertEquals(1001, ResponseParser.parseSessionStatus("{\"code\":\"1001\"}"));
    }

    @Test
    public void loginRemembersUserOnlyOnSuccess() {
        // Cleared first, so a value left by another test cannot satisfy the check below that it
        // stays empty.
        PrefUtils.putString("user_unique_id", "");
        // Code 1020 is not success, so user id 10009 must not be stored.
        ResponseParser.parseLoginResponse("{\"code\":\"1020\",\"userId\":\"10009\"}");
        assertEquals("", PrefUtils.getString("user_unique_id"));
        // Code "0" counts as success: the session id is returned and the user id is saved.
        HashMap<String, String> map = ResponseParser.parseLoginMap("{\"code\":\"0\",\"userId\":\"10009\",\"sessionId\":\"s1\"}");
        assertEquals("s1", map.get("sessionId"));
        assertEquals("10009", PrefUtils.getString("user_unique_id"));
    }

    @Test
    public void listsComeFromDataOfSuccessfulAnswers() {
        String locks = "{\"code\":\"0\",\"total\":1,\"hasNotic\":true,\"data\":[{\"lockSn\":\"A1\",\"name\":\"前门\",\"careRemote\":1}]}";
        CurrentLock currentLock = ResponseParser.parseCachedUser(locks);
        assertEquals(1, currentLock.getTotal());
        assertEquals(true, currentLock.isHasNotic());
        assertEquals("前门", currentLock.getLockInfos().get(0).getName());
        // A non-zero code gives null, not an empty list.
        assertNull(ResponseParser.parseLockList("{\"code\":\"1001\",\"msg\":\"登录已失效\"}"));

        String tasks = "{\"code\":\"0\",\"data\":[{\"type\":2,\"tid\":1001,\"lockSn\":\"A1\",\"timestampe\":5}]}";
        // tid is a number in the JSON but is read back as the string "1001", while timestampe is
        // read as a long.
        ArrayList<RemoteMessage> messages = ResponseParser.parseRemoteMessages(null, tasks);
        assertEquals("1001", messages.get(0).getTid());
        assertEquals(5L, messages.get(0).getTimestampe());
        assertNull(ResponseParser.parseRemoteMessages(null, "{\"code\":\"1001\"}"));

        // The second argument becomes each prompt's user id, since the JSON items carry only an
        // id.
        assertEquals("u1", ResponseParser.parsePrompts("{\"code\":\"0\",\"data\":[{\"id\":3}]}", "u1").get(0).getUser_id());
        // Unlike the lock list, user keys from a failed answer come back as an empty list, not
        // null.
        assertEquals(0, ResponseParser.parseUserKeys("{\"code\":\"1001\"}").size());
    }
}
