/*
 * Shared table layer for the Store classes. createTables defines the tables. The static helpers
 * run query, count, update, delete and upsert on the DBHelper database, each inside
 * synchronized(DBHelper.class), so one helper call never interleaves with another. Objects pass
 * through Gson: data() wraps an object's JSON as the data column, callers add the lookup columns,
 * and query decodes the data column back into the requested class. text() turns null into "", so a
 * null key and an empty one hit the same rows.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quaravio.silk.db.database.DBHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 各 Store 的数据表：每行有用于查找的列，对象本身以 JSON 存在 data 列。
 * 门锁编号列不区分大小写。所有语句的值都以参数传入。
 */
public class StoreTables {

    public static final String PHONE_KEYS = "phone_keys";
    public static final String LOCKS = "locks";
    public static final String LOCK_USERS = "lock_users";
    public static final String LOCK_TIMEOUT_TASKS = "lock_timeout_tasks";
    public static final String LOCK_NET_TASKS = "lock_net_tasks";
    public static final String REMOTE_MESSAGES = "remote_messages";
    public static final String TIME_ZONES = "time_zones";
    public static final String DIALOG_TASKS = "dialog_tasks";
    public static final String PROMPTS = "prompts";

    /**
     * One Gson instance serves all tables; Gson instances can be shared between threads.
     */
    static final Gson gson = new Gson();

    /**
     * 创建数据表（DBHelper.onCreate 调用）
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + PHONE_KEYS
                + " (user_id varchar primary key, data text)");
        // "collate nocase" makes "=" on lock_sn ignore ASCII case, e.g. "ab12" matches "AB12".
        // Rows inserted without a state start at '0'.
        db.execSQL("create table if not exists " + LOCKS
                + " (_id integer primary key autoincrement, user_id varchar, lock_sn varchar collate nocase,"
                + " submit_type varchar, state varchar default '0', data text)");
        db.execSQL("create table if not exists " + LOCK_USERS
                + " (_id integer primary key autoincrement, mobile_user_id varchar, lock_sn varchar collate nocase,"
                + " lock_user_id integer, submit_by integer, data text)");
        // Because lock_sn is the primary key here, a table holds one row per serial, whatever its
        // letter case.
        db.execSQL("create table if not exists " + LOCK_TIMEOUT_TASKS
                + " (lock_sn varchar collate nocase primary key, data text)");
        db.execSQL("create table if not exists " + LOCK_NET_TASKS
                + " (_id integer primary key autoincrement, mobile_id varchar, lock_sn varchar collate nocase,"
                + " type integer, data text)");
        db.execSQL("create table if not exists " + REMOTE_MESSAGES
                + " (_id integer primary key autoincrement, user_id varchar, tid varchar,"
                + " lock_sn varchar collate nocase, data text)");
        db.execSQL("create table if not exists " + TIME_ZONES
                + " (lock_sn varchar collate nocase primary key, data text)");
        db.execSQL("create table if not exists " + DIALOG_TASKS
                + " (_id integer primary key autoincrement, user_id varchar, lock_sn varchar collate nocase,"
                + " submit_by integer, performer_cmd integer, data text)");
        db.execSQL("create table if not exists " + PROMPTS
                + " (_id integer primary key autoincrement, user_id varchar, notice_id integer, data text)");
    }

    /**
     * 读出符合条件的各行的对象（按 orderBy 排序，null 为插入顺序）
     */
    static <T> ArrayList<T> query(String table, String selection, String[] args, String orderBy, Class<T> type) {
        ArrayList<T> result = new ArrayList<>();
        synchronized (DBHelper.class) {
            SQLiteDatabase db = DBHelper.getDbInstance();
            // Only the data column is read. A null orderBy sorts by rowid, so rows come back in
            // insertion order; updates keep the rowid, so an updated object keeps its place.
            Cursor cursor = db.query(table, new String[]{"data"}, selection, args, null, null,
                    orderBy == null ? "rowid" : orderBy);
            while (cursor.moveToNext()) {
                result.add(gson.fromJson(cursor.getString(0), type));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 第一个符合条件的对象，没有时为 null
     */
    static <T> T queryFirst(String table, String selection, String[] args, Class<T> type) {
        // Reads every match in rowid order and takes the earliest; callers that need another order
        // use query directly.
        ArrayList<T> result = query(table, selection, args, null, type);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * 更新符合条件的行；没有这样的行时插入一行
     */
    static void save(String table, ContentValues values, String where, String[] args) {
        synchronized (DBHelper.class) {
            SQLiteDatabase db = DBHelper.getDbInstance();
            // update returns the number of rows changed, and zero means no row matched, so a new
            // row is inserted. Both steps run under the same lock, so two saves of one key through
            // this method cannot both insert.
            if (db.update(table, values, where, args) == 0) {
                db.insert(table, null, values);
            }
        }
    }

    static int update(String table, ContentValues values, String where, String[] args) {
        synchronized (DBHelper.class) {
            return DBHelper.getDbInstance().update(table, values, where, args);
        }
    }

    static int delete(String table, String where, String[] args) {
        synchronized (DBHelper.class) {
            return DBHelper.getDbInstance().delete(table, where, args);
        }
    }

    static int count(String table, String where, String[] args) {
        synchronized (DBHelper.class) {
            Cursor cursor = DBHelper.getDbInstance().query(table, new String[]{"count(*)"}, where, args,
                    null, null, null);
            // count(*) always yields one row; the moveToNext check falls back to 0.
            int count = cursor.moveToNext() ? cursor.getInt(0) : 0;
            cursor.close();
            return count;
        }
    }

    static ContentValues data(Object object) {
        ContentValues values = new ContentValues();
        values.put("data", gson.toJson(object));
        return values;
    }

    /**
     * Key values are compared as text, e.g. an id of 12 becomes "12", and a null becomes "".
     */
    static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
