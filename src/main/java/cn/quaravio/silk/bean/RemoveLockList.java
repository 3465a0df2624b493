/*
 * Holds the locks removed on this phone in a shape Gson can read and write, with no-argument
 * constructors on both classes. getLocks and getItems return the same list, and an item's getSn
 * and getLockSn return the same field.
 */
package cn.quaravio.silk.bean;

import java.util.ArrayList;

/**
 * 本机移除的门锁列表（以 JSON 存于 removeLock.txt），刷新门锁列表时据此滤掉这些门锁。
 */
public class RemoveLockList {

    /**
     * Starts as an empty list, so a new object or a JSON text without a locks key still gives a
     * list rather than null.
     */
    private ArrayList<RemoveLockItem> locks = new ArrayList<>();

    public RemoveLockList() {
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show here.
     */
    public RemoveLockList(ArrayList<RemoveLockItem> locks) {
        this.locks = locks;
    }

    public ArrayList<RemoveLockItem> getLocks() {
        return locks;
    }

    public ArrayList<RemoveLockItem> getItems() {
        return locks;
    }

    /**
     * 一把被移除的门锁：编号、名称及移除时记下的锁端时间差。
     */
    public static class RemoveLockItem {

        private String sn;
        private String name;
        private long relativeTime;

        public RemoveLockItem() {
        }

        public RemoveLockItem(String sn, String name, long relativeTime) {
            this.sn = sn;
            this.name = name;
            this.relativeTime = relativeTime;
        }

        public String getSn() {
            return sn;
        }

        public String getLockSn() {
            return sn;
        }

        public String getName() {
            return name;
        }

        public long getRelativeTime() {
            return relativeTime;
        }
    }
}
