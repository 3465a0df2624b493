/*
 * Opens the local SQLite database and keeps one writable connection in a static field that the DAO
 * classes share. getDbInstance() reopens the connection on demand whenever it is null or closed,
 * so callers never need to open it themselves. onCreate builds the temp_pwd table and the other
 * store tables. onUpgrade moves older schema versions forward with onCreate and ALTER TABLE
 * statements, and ALTER errors are swallowed.
 */
package cn.quaravio.silk.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.db.StoreTables;

/**
 * 数据库创建工具
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * 保留一个数据库对象，数据库未关闭时，getDbInstance()
     * 不会重新打开数据库
     */
    public static SQLiteDatabase dbInstance;

    private static final String DATABASE_NAME = "qk_silk";
    /**
     * 数据库版本
     */
    private static final int VERSION = 13;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // temp_pwd is created with "if not exists", so running this again during an upgrade leaves
        // an existing temp_pwd untouched.
        TempPwdTable.createTable(db);
        StoreTables.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For temp_pwd, repeating onCreate through the versions up to 8 is harmless, because it
        // only creates the table when it is missing.
        if (oldVersion < 2) {
            onCreate(db);
        }
        if (oldVersion <= 3) {
            onCreate(db);
        }
        if (oldVersion <= 4) {
            onCreate(db);
        }
		if (oldVersion <= 5) {
            onCreate(db);
        }
        if (oldVersion <= 6) {
            onCreate(db);
        }
        if (oldVersion <= 7) {
            onCreate(db);
        }
        if (oldVersion <= 8) {
            onCreate(db);
        }
        if (oldVersion < 9) {
            onCreate(db);
        } else if (oldVersion == 9 || oldVersion == 10) {
            excuteSql(db, "alter table locks add lock_wifi_name varchar");

            excuteSql(db, "alter table locks add lock_wifi_pwd varchar");

            excuteSql(db, "alter table locks add lock_wifi_status integer default 0");
        }
        if (oldVersion < 12) {
            onCreate(db);
        }
        // With VERSION at 13, onUpgrade only sees oldVersion below 13, so this step always runs.
        // If temp_pwd was just created above, it already has totp_randomb, and the
        // duplicate-column error is swallowed.
        if (oldVersion <= 13) {
            excuteSql(db, "alter table temp_pwd add totp_randomb integer");
        }
    }

    /**
     * Swallowing every exception keeps one failed ALTER, such as a column that already exists,
     * from stopping the upgrade steps that follow.
     */
    private void excuteSql(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {

        }
    }

    public static synchronized SQLiteDatabase getDbInstance() {
        // A new helper is built from the application context each time, so the connection can be
        // reopened after closeDB() from any caller.
        if (dbInstance == null || !dbInstance.isOpen()) {
            DBHelper dbhelper = new DBHelper(MainApplication.getInstance());
            dbInstance = dbhelper.getWritableDatabase();
        }
        return dbInstance;
    }

    /**
     * 关闭数据库：未打开过直接返回true；数据库的锁被别的线程占用时不关闭。
     * @return 数据库是否已关闭
     */
    public static synchronized boolean closeDB() {
        if (dbInstance == null) {
            return true;
        }

        if (dbInstance.isOpen()) {
            // Closing while another thread holds the database lock is skipped rather than forced.
            if (!dbInstance.isDbLockedByOtherThreads()) {
                dbInstance.close();
            }
        }

        // The return value reports the real state afterwards: false means the connection was left
        // open.
        if (dbInstance.isOpen()) {
            return false;
        } else {
            return true;
        }
    }

}
