/*
 * Reads and writes the temp_pwd rows that TempPwdTable defines, filtered by user and lock. Row
 * mapping goes through TempPwdTable.getTempPwdContentValues and parseTempPwdCursor. The queries
 * open their own cursors under the DBHelper.class monitor, while writes go through DaoCore, which
 * takes the same monitor.
 */
package cn.quaravio.silk.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.db.database.DBHelper;
import cn.quaravio.silk.db.database.TempPwdTable;
import cn.quaravio.silk.bean.TempPwdInfo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 获取到的临时密码保存
 */

public class TempPwdDao {
    /**
     * 根据用户id查询该用户所有临时密码
     * @param userId 用户id
     * @return 临时密码列表
     */
    public static ArrayList<TempPwdInfo> queryLocksById(String userId) {
        ArrayList<TempPwdInfo> tempPwdList = new ArrayList<>();
        // The literal "user_id" is the same column as TempPwdTable.USER_ID.
        String querySql = "user_id = ? ";
        String[] selectionArgs = {userId};
        synchronized (DBHelper.class) {
            SQLiteDatabase db = DBHelper.getDbInstance();
            // 按创建时间倒序
            if (db != null) {
                // SQLite column names are case-insensitive, so "CREATE_TIME DESC" sorts on
                // create_time with the newest rows first.
                Cursor cur = db.query(TempPwdTable.TABLE_NAME, null, querySql, selectionArgs, null, null, "CREATE_TIME DESC");
                while (cur.moveToNext()) {
                    TempPwdInfo tempPwdCursor = TempPwdTable.parseTempPwdCursor(cur);
                    tempPwdList.add(tempPwdCursor);
                }
                cur.close();
            }
        }
        return tempPwdList;
    }

    /**
     * 该用户在这把门锁上的临时密码，按创建时间倒序；limit 为最多条数（如 "5"），null 时不限
     */
    public static ArrayList<TempPwdInfo> query(String userId, String lockSn, String limit) {
        ArrayList<TempPwdInfo> tempPwdList = new ArrayList<>();
        String querySql = TempPwdTable.USER_ID + " = ? and " + TempPwdTable.LOCK_SN + " = ? ";
        String[] selectionArgs = {userId, lockSn};
        synchronized (DBHelper.class) {
            SQLiteDatabase db = DBHelper.getDbInstance();
            if (db != null) {
                // The limit string goes straight into SQLite's LIMIT clause, so "5" returns at
                // most the five newest rows.
                Cursor cur = db.query(TempPwdTable.TABLE_NAME, null, querySql, selectionArgs, null, null, "CREATE_TIME DESC", limit);
                while (cur.moveToNext()) {
                    tempPwdList.add(TempPwdTable.parseTempPwdCursor(cur));
                }
                cur.close();
            }
        }
        return tempPwdList;
    }

    public static ArrayList<TempPwdInfo> query(String userId, String lockSn) {
        // Same as the three-argument query with no limit, so it returns every matching row, newest
        // first.
        return query(userId, lockSn, null);
    }

    public static void delete30DaysAgo() {
        Calendar calendar =  Calendar.getInstance();
        // Calendar rolls the month and year as needed, so going back 30 days from the 10th lands
        // on a date in the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        // Rows whose create_time is smaller than the cutoff in milliseconds are removed, so
        // create_time must be stored in the same epoch-millisecond units for this to match.
        String deleteSql = "delete from " + TempPwdTable.TABLE_NAME + " where " + TempPwdTable.CREATE_TIME + " < " + calendar.getTimeInMillis();
        AppLog.LOG_I("delete30DaysAgo deleteSql -> " + deleteSql);
        DaoCore.executeSql(deleteSql);
    }
    /**
     * 插入临时密码
     */
    public static long insertTempPwdInfoTable(TempPwdInfo tempPwdInfo) {
        // _id is not among the values, so SQLite assigns it; the result is the new id, or -1 on
        // failure.
        return DaoCore.insertTable(TempPwdTable.TABLE_NAME, TempPwdTable.getTempPwdContentValues(tempPwdInfo));
    }

    public static long insert(TempPwdInfo tempPwdInfo) {
        return insertTempPwdInfoTable(tempPwdInfo);
    }

    /**
     * 删除本用户所有临时密码
     */
    public static int deleteAllTempPwdByUserId(String userId) {
        // Matches the user only, so passwords for every lock of that user are removed; returns the
        // number of deleted rows.
        return DaoCore.deleteById(TempPwdTable.TABLE_NAME, TempPwdTable.USER_ID + " = ?  ", new String[]{userId});
    }

    public static int deleteAll(String userId, String lockSn) {
        return DaoCore.deleteById(TempPwdTable.TABLE_NAME, TempPwdTable.USER_ID + " = ? and " + TempPwdTable.LOCK_SN + " = ? ", new String[]{userId, lockSn});
    }

    /**
     * 关闭共用的数据库连接（下次使用时重新打开）
     */
    public static void close() {
        // closeDB's result is ignored; if another thread holds the database lock, the connection
        // stays open.
        DBHelper.closeDB();
    }
}
