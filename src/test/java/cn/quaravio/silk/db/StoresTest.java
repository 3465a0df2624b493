/*
 * Exercises four stores against the app database: remote messages, lock-auth upload tasks, lock
 * info and dialog tasks. Each test writes through a store's save or add methods, sometimes writing
 * the same record twice. It then checks counts and lookups to show which fields form the key and
 * that serial lookups ignore case. Some stores take the user from a preference or from
 * CommandSender.setUserId rather than from the record, so those are set first.
 */
package cn.quaravio.silk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.quaravio.silk.bean.DialogTask;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.LockNetTask;
import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.db.database.DBHelper;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The stores' keys: what replaces what, and what each lookup finds. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Before
    public void setUp() {
        DBHelper.closeDB();   // the shared connection may still point at an earlier test's database
    }

    @Test
    public void remoteMessagesAreKeptPerUserAndTask() {
        // The first message has no user id, yet it is counted under u1 below; this preference
        // supplies that id.
        PrefUtils.putString("user_unique_id", "u1");
        RemoteMessageStore.saveMessage(message("1", "AA01", null));          // the current user's
        RemoteMessageStore.addMessage(message("1", "AA01", "u1"));           // same task again
        RemoteMessageStore.save(message("2", "BB02", "u1"));
        // Same tid and serial but user u2, so it is kept as a separate message.
        RemoteMessageStore.save(message("1", "AA01", "u2"));
        // u1 has two messages: the repeat of task 1 replaced the first one instead of adding
        // another.
        assertEquals(2, RemoteMessageStore.getMessageCount("u1"));
        // Looked up by the lower-case serial, it still matches AA01.
        assertEquals("1", RemoteMessageStore.findMessage("aa01", "u1", "1").getTid());

        // The task state is set by tid and user; the lookup by serial then shows status 1.
        RemoteMessageStore.updateTaskState("2", "u1", 1);
        assertEquals(1, RemoteMessageStore.getRemoteMessage("BB02", "u1").getMessageStatus());
        RemoteMessageStore.removeByLockSn("u1", "BB02");
        RemoteMessageStore.removeTask("u1", "1");
        // Both of u1's messages are gone, one removed by serial and one by tid, while u2's copy of
        // task 1 stays.
        assertEquals(0, RemoteMessageStore.getMessageCount("u1"));
        assertEquals(1, RemoteMessageStore.getMessageCount("u2"));
    }

    @Test
    public void lockAuthUploadsKeepTheLatestPerLockAndType() {
        // Type 161 is saved twice for u1 and AA01, and the later data replaces the earlier.
        LockTaskSender.saveTask(netTask("u1", "AA01", 161, "old"));
        LockTaskSender.add(netTask("u1", "AA01", 161, "new"));
        LockTaskSender.addTask(netTask("u1", "AA01", 163, "key"));
        // Another user with the same lock and type does not replace u1's task.
        LockTaskSender.saveTask(netTask("u2", "AA01", 161, "other"));
        ArrayList<LockNetTask> tasks = LockTaskSender.loadTasks("u1");
        assertEquals(2, tasks.size());
        // The replacing task comes first in the loaded list.
        assertEquals("new", tasks.get(0).getData());

        // Deleting by user, serial and type leaves only the type-163 task.
        LockTaskSender.deleteTask("u1", "AA01", 161);
        assertEquals("key", LockTaskSender.loadTasks("u1").get(0).getData());
    }

    @Test
    public void locksAreFoundBySerialInAnyCase() {
        LockInfo lock = new LockInfo();
        lock.setUserId("u1");
        lock.setLockSn("AA01");
        lock.setName("前门");
        LockInfoStore.save(lock);
        // It is found with "0" as the third argument and by a lower-case serial, but not with "1".
        assertEquals("前门", LockInfoStore.findLockInfo("aa01", "u1", "0").getName());
        assertNull(LockInfoStore.queryLockInfo("AA01", "u1", "1"));
        // load takes no user id: the serial with the same "0" argument finds the lock.
        assertEquals("AA01", LockInfoStore.load("AA01", "0").getLockSn());
    }

    @Test
    public void dialogTasksLeaveStoreAndList() {
        // Dialog tasks are stored under this user id.
        CommandSender.setUserId("u1");
        CommandSender.addDialogTask(dialogTask("AA01", 107));
        CommandSender.addDialogTask(dialogTask("AA01", 118));
        CommandSender.addDialogTask(dialogTask("AA01", 107));               // already queued
        ArrayList<DialogTask> tasks = CommandSender.loadDialogTasks("AA01", 0, new ArrayList<DialogTask>());
        // Two tasks: the repeated command 107 was not queued again.
        assertEquals(2, tasks.size());

        // Removes command 107 from both the store and the passed list, leaving 118 first.
        CommandSender.removeDialogTask("AA01", 0, 107, tasks);
        assertEquals(118, tasks.get(0).getTaskPerformerCmd());
        // Finishing by task id empties the list and the store, as queryTasks then shows.
        CommandSender.finishTask(tasks.get(0).getTaskId(), tasks);
        assertEquals(0, tasks.size());
        assertEquals(0, CommandSender.queryTasks("u1", 0).size());
    }

    private static RemoteMessage message(String tid, String lockSn, String userId) {
        RemoteMessage message = new RemoteMessage();
        message.setTid(tid);
        message.setLockSn(lockSn);
        message.setUserId(userId);
        return message;
    }

    private static LockNetTask netTask(String mobileId, String lockSn, int type, String data) {
        LockNetTask task = new LockNetTask();
        task.setMobileId(mobileId);
        task.setLockSn(lockSn);
        task.setType(type);
        task.setData(data);
        return task;
    }

    private static DialogTask dialogTask(String lockSn, int cmd) {
        DialogTask task = new DialogTask();
        task.setUserId("u1");
        task.setLockSn(lockSn);
        task.setTaskPerformerCmd(cmd);
        return task;
    }
}
