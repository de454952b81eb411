package com.mirabex.utils;

import java.util.List;

public interface InitializableList<E> extends List<E> {
	/**
	 * the method returns true if the list is initialized, false - otherwise.
	 * The list becomes initialized on a first invocation of a write method
	 */
	boolean isInitialized();
	
	/**
	 * Marks the list as uninitialized again without touching its contents.
	 */
	void resetState();
}
