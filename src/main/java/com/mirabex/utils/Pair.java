/*
 * Holds two values of any types and compares them by value, allowing null on either side in
 * equals.
 */
package com.mirabex.utils;

public class Pair<LT, RT> {

	private LT leftValue;
	private RT rightValue;

	public Pair(final LT leftValue, final RT rightValue) {
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public LT getLeftValue() {
		return leftValue;
	}

	public RT getRightValue() {
		return rightValue;
	}

	@Override
	public int hashCode() {
		// Sum of both hashes, so (a, b) and (b, a) hash alike; a null value throws
		// NullPointerException here.
		return leftValue.hashCode() + rightValue.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		// Values are compared with their own equals, so array values compare by identity.
		if(o instanceof Pair<?, ?>) {
			final Pair<?, ?> otherInstance = (Pair<?, ?>) o;
			if(otherInstance.getLeftValue() == null) {
				if(leftValue == null) {
					result = otherInstance.getRightValue() == null ? rightValue == null : otherInstance.getRightValue().equals(rightValue);
				} else {
					result = false;
				}
			} else if(otherInstance.getLeftValue().equals(leftValue)) {
				if(otherInstance.getRightValue() == null) {
					if(rightValue == null) {
						result = true;
					} else {
						result = false;
					}
				} else {
					result = otherInstance.getRightValue().equals(rightValue);
				}
			} else {
				result = false;
			}
		}
		return result;
	}
}
