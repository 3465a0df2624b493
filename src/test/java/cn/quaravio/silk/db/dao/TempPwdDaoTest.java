/*
 * Inserts TempPwdInfo rows through TempPwdDao into the app's "qk_silk" database and reads them
 * back. The tests check field mapping, per-user ordering and deletion, the 30-day cleanup, and the
 * upgrade from an older table that has no random B column. DBHelper holds one shared connection,
 * so it is closed before and after each test and inside the upgrade loop. Closing it makes the
 * next DAO call reopen the file.
 */
package cn.quaravio.silk.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import cn.quaravio.silk.bean.TempPwdInfo;
import cn.quaravio.silk.db.database.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class TempPwdDaoTest {

    /**
     * One day is 86,400,000 ms. It is a long, so 31 days, about 2.68e9 ms, does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The shared connection may still point into an earlier test's data folder. */
    @Before
    @After
    public void closeDb() {
        DBHelper.closeDB();
    }

    private static TempPwdInfo pwd(String userId, String pwd, long createTime) {
        // Serial SN0001, random B 7, counter 1234567, duration 60, extend 3, effective time one
        // minute after creation, limit "60" and type 2. Only the user, password and creation time
        // vary.
        return new TempPwdInfo(userId, "SN0001", pwd, 7, 1234567L, 60, 3L, createTime + 60000,
                createTime, "60", 2);
    }

    @Test
    public void storesListsByUserNewestFirstAndDeletes() {
        long now = System.currentTimeMillis();
        // A positive row id shows that the insert succeeded.
        assertTrue(TempPwdDao.insertTempPwdInfoTable(pwd("u1", "111111", now - 1000)) > 0);
        TempPwdDao.insertTempPwdInfoTable(pwd("u1", "222222", now));
        TempPwdDao.insertTempPwdInfoTable(pwd("u2", "333333", now));
        // The first insert creates the database file in the app's database folder.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("qk_silk").exists());

        List<TempPwdInfo> list = TempPwdDao.queryLocksById("u1");
        assertEquals(2, list.size());
        // Newest first: the row created at now comes before the one at now - 1000.
        assertEquals("222222", list.get(0).getTempPwd());
        TempPwdInfo read = list.get(1);
        assertEquals("111111", read.getTempPwd());
        assertEquals("u1", read.getUsereId());
        assertEquals("SN0001", read.getLockSn());
        assertEquals(7, read.getRandomB());
        assertEquals(1234567L, read.getCounter());
        assertEquals(60, read.getDuration());
        assertEquals(3L, read.getExtend());
        assertEquals(now - 1000 + 60000, read.getEffectiveTime());
        assertEquals(now - 1000, read.getCreateTime());
        assertEquals("60", read.getTimeLimit());
        assertEquals(2, read.getTempPwdType());

        // The delete returns the number of rows removed, 2, and u2's row stays.
        assertEquals(2, TempPwdDao.deleteAllTempPwdByUserId("u1"));
        assertTrue(TempPwdDao.queryLocksById("u1").isEmpty());
        assertEquals(1, TempPwdDao.queryLocksById("u2").size());
    }

    @Test
    public void delete30DaysAgoKeepsNewerPasswords() {
        long now = System.currentTimeMillis();
        // 31 and 29 days sit two days either side of 30, so a clock tick between the inserts and
        // the delete cannot change the result.
        TempPwdDao.insertTempPwdInfoTable(pwd("u1", "old", now - 31 * DAY));
        TempPwdDao.insertTempPwdInfoTable(pwd("u1", "new", now - 29 * DAY));
        TempPwdDao.delete30DaysAgo();
        List<TempPwdInfo> list = TempPwdDao.queryLocksById("u1");
        assertEquals(1, list.size());
        assertEquals("new", list.get(0).getTempPwd());
    }

    @Test
    public void upgradeFromVersion11Or12AddsTheRandomBColumn() {
        // Below 12 the old table is kept as it is too, so it also needs the column.
        for (int version : new int[]{11, 12}) {
            DBHelper.closeDB();
            // Removes the previous round's database, so the old schema is written fresh.
            RuntimeEnvironment.getApplication().deleteDatabase("qk_silk");
            String path = RuntimeEnvironment.getApplication().getDatabasePath("qk_silk").getPath();
            // The folder is created first, so opening by path does not fail on a missing
            // directory.
            new File(path).getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            // Every current field has a column here except random B.
            old.execSQL("create table temp_pwd (_id integer primary key autoincrement, user_id varchar,"
                    + " lock_sn varchar, temp_pwd varchar, totp_counter long, totp_duration integer,"
                    + " totp_extend long, effective_time long, create_time long, time_limit varchar,"
                    + " temp_pwd_type integer)");
            // Setting the user version makes DBHelper see an older database on its next open and
            // upgrade it.
            old.setVersion(version);
            old.close();

            TempPwdDao.insertTempPwdInfoTable(pwd("u1", "111111", System.currentTimeMillis()));
            // Reading 7 back shows that the random B column now exists and is written.
            assertEquals(7, TempPwdDao.queryLocksById("u1").get(0).getRandomB());
        }
    }
}
