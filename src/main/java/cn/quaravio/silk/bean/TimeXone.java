/*
 * Holds one lock time zone with the lock's date and time in it, as built by
 * CommandBuilder.parseTimeXone and readTime from the lock's bytes. Both builders set timeStamp
 * from the other date fields, passing month and day shifted up by one, and both mark currentZone
 * as true.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

/**
 * A lock's time zone (timeZone: the offset the lock takes, timeXone: its name as shown) and the
 * lock's date and time in it. month and day count from 0 like the date picker's month.
 */
public class TimeXone implements Serializable {

    private String lockSn;
    /**
     * Read as one unsigned byte, so the range is 0 to 255.
     */
    private int timeZone;
    /**
     * parseTimeXone copies the name only when the lock's stored zone number equals the one just
     * read; otherwise it stays null.
     */
    private String timeXone;
    private boolean currentZone;
    /**
     * Derived by the parsers from year through seconds, so it only agrees with those fields if
     * they are set together.
     */
    private long timeStamp;
    /**
     * Read as two little-endian bytes, low byte first.
     */
    private int year;
    /**
     * A value of 0 means the first month; the parsers add one before converting to a timestamp.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int seconds;

    public String getLockSn() {
        return lockSn;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeXone() {
        return timeXone;
    }

    public void setTimeXone(String timeXone) {
        this.timeXone = timeXone;
    }

    public boolean isCurrentZone() {
        return currentZone;
    }

    public void setCurrentZone(boolean currentZone) {
        this.currentZone = currentZone;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }
}
