/*
 * Single-method callback that hands a value of type T to its receiver.
 */
package com.mirabex.utils;

public interface AsyncResult<T> {
	void onResult(T result);
}
