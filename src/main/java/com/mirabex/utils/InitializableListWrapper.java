/*
 * Wraps a list and forwards each call to it, keeping a flag that records whether any write method
 * has been called since construction or the last resetState. Reads, iterators and subList views
 * leave the flag alone, so changes made through them, or made directly on the wrapped list, are
 * not recorded.
 */
package com.mirabex.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class InitializableListWrapper<E> implements InitializableList<E> {
	/**
	 * Held by reference, so changes made through getWrappedList also bypass the flag.
	 */
	private final List<E> list;
	private boolean initialized;
	
	public InitializableListWrapper(List<E> list) {
		this.list = list;
		resetState();
	}
	
	public List<E> getWrappedList() {
		return list;
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override
	public void resetState() {
		initialized = false;
	}
	
	private void initialize() {
		initialized = true;
	}

	@Override
	public boolean add(E object) {
		// The flag is set before delegating, so even an add that throws marks the list as
		// initialized.
		initialize();
		return list.add(object);
	}

	@Override
	public void add(int location, E object) {
		initialize();
		list.add(location, object);
		
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		initialize();
		return list.addAll(collection);
	}

	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		initialize();
		return list.addAll(location, collection);
	}

	@Override
	public void clear() {
		initialize(); // any write operation initializes the state, even if it changes nothing
		list.clear();
	}

	@Override
	public boolean contains(Object object) {
		return list.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return list.containsAll(collection);
	}

	@Override
	public E get(int location) {
		return list.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return list.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		// Removals through this iterator go straight to the wrapped list and leave the flag
		// unchanged.
		return list.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return list.lastIndexOf(object);
	}

	@Override
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		return list.listIterator(location);
	}

	@Override
	public E remove(int location) {
		initialize();
		return list.remove(location);
	}

	@Override
	public boolean remove(Object object) {
		initialize(); // any write operation initializes the state, even if it changes nothing
		return list.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		initialize();
		return list.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		initialize();
		return list.retainAll(collection);
	}

	@Override
	public E set(int location, E object) {
		initialize();
		return list.set(location, object);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<E> subList(int start, int end) {
		return list.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return list.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return list.toArray(array);
	}
}
