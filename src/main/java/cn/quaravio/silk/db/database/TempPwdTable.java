/*
 * Defines the temp_pwd schema and maps between TempPwdInfo objects and its rows. createTable and
 * dropTable take the database passed in by DBHelper. getTempPwdContentValues builds the values for
 * an insert, and parseTempPwdCursor rebuilds an object from the current cursor row. The
 * column-name constants are shared with TempPwdDao for its where clauses, so renaming one changes
 * both the schema and the queries.
 */
package cn.quaravio.silk.db.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quaravio.silk.bean.TempPwdInfo;

/**
 * 临时密码表
 */

public class TempPwdTable {
    public static final String TABLE_NAME = "temp_pwd";

    public static final String _ID = "_id";				        // 表自增id
    public static final String USER_ID = "user_id";				// 该用户id
    public static final String LOCK_SN = "lock_sn";             // 操作的锁
    public static final String TEMP_PWD = "temp_pwd";           // 临时密码
    /**
     * This column is also added by DBHelper.onUpgrade through ALTER TABLE, so rows written before
     * that step hold NULL here.
     */
    public static final String TOTP_RANDOM_B = "totp_randomb";  // totp参数b
    public static final String TOTP_COUNTER = "totp_counter";   // totp计数
    public static final String TOTP_DURATION = "totp_duration"; // totp时长
    public static final String TOTP_EXTEND = "totp_extend";     // totp扩展分量
    public static final String EFFECTIVE_TIME = "effective_time"; // 生效时间
    public static final String CREATE_TIME = "create_time";     // 创建时间
    public static final String TIME_LIMIT = "time_limit";       // 有效时间段
    public static final String TEMP_PWD_TYPE = "temp_pwd_type";    // 临时密码类型


    /**
     * 创建临时密码数据表
     *
     */
    public static void createTable(SQLiteDatabase db) {
        // Under SQLite type affinity, the varchar columns get TEXT affinity, the integer columns
        // INTEGER affinity, and the long columns NUMERIC affinity.
        String SQL_TABLE_TEMP_PWD = "create table if not exists " + TABLE_NAME + " ("
                + _ID + " integer primary key autoincrement,"
                + USER_ID + " varchar ,"
                + LOCK_SN + " varchar ,"
                + TEMP_PWD+" varchar ,"
                + TOTP_RANDOM_B+" integer ,"
                + TOTP_COUNTER+" long,"
                + TOTP_DURATION+" integer, "
                + TOTP_EXTEND+" long, "
                + EFFECTIVE_TIME+" long,"
                + CREATE_TIME+" long,"
                + TIME_LIMIT+ " varchar,"
                + TEMP_PWD_TYPE+" integer  "
                +")";
        // "if not exists" makes this idempotent, which DBHelper.onUpgrade relies on when it calls
        // onCreate repeatedly.
        db.execSQL(SQL_TABLE_TEMP_PWD);
    }

    /**
     * 删除临时密码数据表
     */
    public static void dropTable(SQLiteDatabase db) {
        // Drops the table and all its rows; a later createTable starts again with an empty table.
        String SQL_TABLE_TEMP_PWD = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(SQL_TABLE_TEMP_PWD);
    }
    /**
     * 将临时密码对象转换为表的行数据
     */
    public static ContentValues getTempPwdContentValues(TempPwdInfo tempPwdInfo) {
        // _ID is left out on purpose so that SQLite's AUTOINCREMENT assigns it on insert.
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_ID, tempPwdInfo.getUsereId());
        contentValues.put(LOCK_SN, tempPwdInfo.getLockSn());
        contentValues.put(TEMP_PWD, tempPwdInfo.getTempPwd());
        contentValues.put(TOTP_RANDOM_B, tempPwdInfo.getRandomB());
        contentValues.put(TOTP_COUNTER, tempPwdInfo.getCounter());
        contentValues.put(TOTP_DURATION, tempPwdInfo.getDuration());
        contentValues.put(TOTP_EXTEND, tempPwdInfo.getExtend());
        contentValues.put(EFFECTIVE_TIME, tempPwdInfo.getEffectiveTime());
        contentValues.put(CREATE_TIME, tempPwdInfo.getCreateTime());
        contentValues.put(TIME_LIMIT, tempPwdInfo.getTimeLimit());
        contentValues.put(TEMP_PWD_TYPE, tempPwdInfo.getTempPwdType());
        return contentValues;
    }
    /**
     * 获取temp_pwd数据表的数据并保存到对象中
     */
    public static TempPwdInfo parseTempPwdCursor(Cursor cursor){
        TempPwdInfo tempPwdInfo=new TempPwdInfo();
        // getColumnIndex returns -1 when the cursor lacks the column, such as a query with a
        // narrower projection, and that field then keeps the value set by TempPwdInfo's
        // constructor.
        int index = cursor.getColumnIndex(_ID);
        if (index != -1) {
            tempPwdInfo.setId(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(USER_ID);
        if (index != -1) {
            tempPwdInfo.setUsereId(cursor.getString(index));
        }
        index = cursor.getColumnIndex(LOCK_SN);
        if (index != -1) {
            tempPwdInfo.setLockSn(cursor.getString(index));
        }
        index = cursor.getColumnIndex(TEMP_PWD);
        if (index != -1) {
            tempPwdInfo.setTempPwd(cursor.getString(index));
        }
        index = cursor.getColumnIndex(TOTP_RANDOM_B);
        if (index != -1) {
            // Rows written before totp_randomb was added hold NULL in this column.
            tempPwdInfo.setRandomB(cursor.getInt(index));
        }

        index = cursor.getColumnIndex(TOTP_COUNTER);
        if (index != -1) {
            tempPwdInfo.setCounter(cursor.getLong(index));
        }

        // Columns are found by name, so the order of these reads does not need to match the column
        // order in the table.
        index = cursor.getColumnIndex(TOTP_EXTEND);
        if (index != -1) {
            tempPwdInfo.setExtend(cursor.getLong(index));
        }

        index = cursor.getColumnIndex(TOTP_DURATION);
        if (index != -1) {
            tempPwdInfo.setDuration(cursor.getInt(index));
        }
        
        index = cursor.getColumnIndex(EFFECTIVE_TIME);
        if (index != -1) {
            tempPwdInfo.setEffectiveTime(cursor.getLong(index));
        }
        
        index = cursor.getColumnIndex(CREATE_TIME);
        if (index != -1) {
            tempPwdInfo.setCreateTime(cursor.getLong(index));
        }

        index = cursor.getColumnIndex(TIME_LIMIT);
        if (index != -1) {
            // time_limit is stored as text and returned as the same string that getTimeLimit()
            // gave at insert time.
            tempPwdInfo.setTimeLimit(cursor.getString(index));
        }

        index = cursor.getColumnIndex(TEMP_PWD_TYPE);
        if (index != -1) {
            tempPwdInfo.setTempPwdType(cursor.getInt(index));
        }
        return tempPwdInfo;
    }
}
