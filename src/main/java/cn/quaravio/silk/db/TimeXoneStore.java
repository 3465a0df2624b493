/*
 * Keeps one TimeXone per lock serial in time_zones, where lock_sn is the primary key and compares
 * without case. saveTimeZone upserts under the serial it is given, while save and updateTimeZone
 * take the serial from the object. getTimeZone never returns null: when nothing is stored, it
 * builds a new TimeXone for that serial and does not save it.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.TimeXone;

import static cn.quaravio.silk.db.StoreTables.TIME_ZONES;

/**
 * 门锁的时区与时间，每把门锁一个，以门锁编号存取。
 */
public class TimeXoneStore {

    public static void saveTimeZone(String lockSn, TimeXone timeXone) {
        // The row key comes from the argument, not from the object, so the serial inside the
        // stored JSON may differ from the row's lock_sn.
        String key = StoreTables.text(lockSn);
        ContentValues values = StoreTables.data(timeXone);
        values.put("lock_sn", key);
        StoreTables.save(TIME_ZONES, values, "lock_sn = ?", new String[]{key});
    }

    public static void save(TimeXone timeXone) {
        saveTimeZone(timeXone.getLockSn(), timeXone);
    }

    public static void updateTimeZone(TimeXone timeXone) {
        save(timeXone);
    }

    /**
     * 门锁保存的时区；还没有保存过时，得到该门锁的一个新时区对象（未保存）
     */
    public static TimeXone getTimeZone(String lockSn) {
        TimeXone timeXone = StoreTables.queryFirst(TIME_ZONES, "lock_sn = ?", new String[]{StoreTables.text(lockSn)},
                TimeXone.class);
        if (timeXone == null) {
            // This object exists only in memory until a caller saves it, so calling getTimeZone
            // again gives another fresh object.
            timeXone = new TimeXone();
            timeXone.setLockSn(lockSn);
        }
        return timeXone;
    }
}
