/*
 * Static helpers that run SQL against the one shared connection from DBHelper.getDbInstance(), for
 * counting, checking whether rows exist, inserting, updating, deleting and running raw statements.
 * Every method holds the DBHelper.class monitor for its whole body. getDbInstance() and closeDB()
 * are static synchronized on that same monitor, so no DAO call can overlap with opening or closing
 * the connection, or with another DAO call. When the connection is null, each method returns a
 * neutral value (0, false or -1) or does nothing, and throws nothing of its own.
 */
package cn.quaravio.silk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quaravio.silk.db.database.DBHelper;

/**
 * 数据存取基础
 * 提供增删改方法
 */
public class DaoCore {
    /**
     * 查询表中行的数量
     * @param tableName 表名
     * @param selectionArgs 查询参数
     * @return 行数量
     */
    public static int countFromTable(String tableName, String[] selectionArgs){
        // The table name is joined into the SQL text, so it must be a real table name and not user
        // input.
        String querySql = "select count(*) from " + tableName + ";";
        // Java monitors are reentrant, so calling the synchronized getDbInstance() inside this
        // block does not deadlock.
        synchronized (DBHelper.class) {
            SQLiteDatabase db = DBHelper.getDbInstance();
            int count = 0;
            if (null != db) {
                Cursor cursor = db.rawQuery(querySql, selectionArgs);
                // count(*) always yields exactly one row, so this reads it; count stays 0 only
                // when there is no connection.
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
            return count;
        }
    }

    /**
     * 更新数据
     * @param table 表名
     * @param values 更新的值
     * @param whereClause 更新条件
     * @param whereArgs 条件参数
     * @return 更新的行数
     */
    public static int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            if (dbInstance != null) {
                // Returns the number of rows changed; a null whereClause updates every row of the
                // table.
                return dbInstance.update(table, values, whereClause, whereArgs);
            } else {
                return 0;
            }
        }
    }

    /**
     * 查询是否存在
     * @param table 表名
     * @param columns 列名
     * @param selection 查询条件
     * @param selectionArgs 参数
     * @return 是否存在匹配的行
     */
    public static boolean isExist(String table, String[] columns, String selection, String[] selectionArgs,
                                     String groupBy, String having, String orderBy, String limit) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            boolean isExist = false;
            if (dbInstance != null) {
                Cursor cursor = dbInstance.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
                // Only the row count is read, so a limit such as "1" lets SQLite stop after the
                // first match.
                int cnt = cursor.getCount();
                cursor.close();
                isExist = cnt > 0;
            }
            return isExist;
        }
    }

    /**
     * 添加数据
     * @param table 表名
     * @param values 参数
     * @return 新行的id，失败为-1
     */
    public static long insertTable(String table, ContentValues values) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            if (dbInstance != null) {
                // Returns the new rowid, or -1 when SQLiteDatabase.insert fails; that is the same
                // value returned when there is no connection.
                return dbInstance.insert(table, null, values);
            } else {
                return -1;
            }
        }
    }

    public static void deletTable(String table) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            if (dbInstance != null) {
                // Removes all rows but leaves the sqlite_sequence entry alone, so the next
                // AUTOINCREMENT id continues after the old maximum.
                dbInstance.execSQL("delete from " + table);
            }
        }
    }

    /**
     * 清除表的所有数据并重置id
     * @param table 表的name
     */
    public static void resetTable(String table) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            if (dbInstance != null) {
                // The rows must be removed before the counter is reset; otherwise new rows could
                // get ids that already exist.
                dbInstance.execSQL("delete from " + table);
                // Setting seq to 0 makes the next AUTOINCREMENT id 1. This only has an effect for
                // tables declared with AUTOINCREMENT that have already received a row, because
                // only those have an entry in sqlite_sequence.
                dbInstance.execSQL("update sqlite_sequence set seq=0 where name='" + table + "'");
            }
        }
    }

    /**
     * 删除数据
     */
    public static int deleteById(String table, String whereClause, String[] whereArgs) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            if (dbInstance != null) {
                // Despite the name, any where clause works; a null whereClause deletes every row
                // and returns that count.
                return dbInstance.delete(table, whereClause, whereArgs);
            } else {
                return 0;
            }
        }
    }


    /**
     * 执行操作数据库的sql语句
     * @param sql 语句
     */
    public static void executeSql(String sql) {
        synchronized (DBHelper.class) {
            SQLiteDatabase dbInstance = DBHelper.getDbInstance();
            if (dbInstance != null) {
                // Runs one statement with no bound arguments and no result; errors from execSQL
                // are not caught here.
                dbInstance.execSQL(sql);
            }
        }
    }

}
