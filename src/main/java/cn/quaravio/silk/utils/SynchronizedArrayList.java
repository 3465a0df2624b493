/*
 * ArrayList whose add, addAll, get, set, size, clear, contains and isEmpty each lock on the list
 * instance. Inherited methods not overridden here, such as remove and iterator, take no lock. The
 * raw ArrayList supertype means E is applied only by get.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.ble.utils.AppLog;

import java.util.ArrayList;
import java.util.Collection;

public class SynchronizedArrayList<E> extends ArrayList {

	@Override
	public synchronized void add(int index, Object element) {
		super.add(index, element);
	}

	@Override
	public synchronized boolean add(Object object) {
		return super.add(object);
	}

	@Override
	public synchronized boolean addAll(Collection collection) {
		return super.addAll(collection);
	}

	@Override
	public synchronized boolean addAll(int index, Collection collection) {
		return super.addAll(index, collection);
	}

	@Override
	public synchronized E get(int index) {
		// Unchecked cast; elements are stored as Object, so a wrong type would fail only at the
		// caller.
		return (E) super.get(index);
	}

	@Override
	public synchronized Object set(int index, Object element) {
		return super.set(index, element);
	}

	@Override
	public synchronized int size() {
		return super.size();
	}
	@Override
	public synchronized void clear() {
		// Each clear is logged through AppLog before the elements are removed.
		AppLog.LOG_D("SynchronizedArrayList clear -----------");
		super.clear();
	}
	@Override
	public synchronized boolean contains(Object object) {
		return super.contains(object);
	}
	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}
}
