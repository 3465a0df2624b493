/*
 * Serializable data holder for one lock timeout record: an int id, the lock's serial string
 * lock_sn, an int lock_finally_cmd and five long values. Each field is read and written through a
 * plain getter and setter pair with no validation, defaults or derived state, so callers may set
 * the fields in any order.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

/**
 * Describe:门锁超时的时实体类
 */
public class TimeOutTask implements Serializable{
    private int id;
    private int lock_finally_cmd;
    /**
     * The only reference-typed field, so it is the only one that stays null until its setter runs;
     * the numeric fields start at zero.
     */
    private String lock_sn;
    private long lcd_duration;
    private long lcd_opt_time;
    private long lcd_ctime;
    private long lcd_utime;
    private long time_out_tag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLock_finally_cmd() {
        return lock_finally_cmd;
    }

    public void setLock_finally_cmd(int lock_finally_cmd) {
        this.lock_finally_cmd = lock_finally_cmd;
    }

    public long getLcd_duration() {
        return lcd_duration;
    }

    public void setLcd_duration(long lcd_duration) {
        this.lcd_duration = lcd_duration;
    }

    public long getLcd_opt_time() {
        return lcd_opt_time;
    }

    public void setLcd_opt_time(long lcd_opt_time) {
        this.lcd_opt_time = lcd_opt_time;
    }

    public long getLcd_ctime() {
        return lcd_ctime;
    }

    public void setLcd_ctime(long lcd_ctime) {
        this.lcd_ctime = lcd_ctime;
    }

    public long getLcd_utime() {
        return lcd_utime;
    }

    public void setLcd_utime(long lcd_utime) {
        this.lcd_utime = lcd_utime;
    }

    public long getTime_out_tag() {
        return time_out_tag;
    }

    public void setTime_out_tag(long time_out_tag) {
        this.time_out_tag = time_out_tag;
    }

    public String getLock_sn() {
        return lock_sn;
    }

    public void setLock_sn(String lock_sn) {
        this.lock_sn = lock_sn;
    }
}
