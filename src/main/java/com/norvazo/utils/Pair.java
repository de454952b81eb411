/*
 * Holds two values fixed at construction, with value equality: pairs are equal when both sides are
 * equal, and a null matches only a null.
 */
package com.norvazo.utils;

public class Pair<LT, RT> {

	private LT leftValue;

	private RT rightValue;

	public Pair(LT leftValue, RT rightValue) {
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
		// The sum of both hashes, with null counting as 0, agrees with equals; swapped pairs such
		// as ("a","b") and ("b","a") get the same hash.
		return (leftValue == null ? 0 : leftValue.hashCode())
				+ (rightValue == null ? 0 : rightValue.hashCode());
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof Pair) {
			Pair othePair = (Pair) object;
			boolean leftEquals = othePair.getLeftValue() == null ? leftValue == null
					: othePair.getLeftValue().equals(leftValue);
			if (leftEquals) {
				if (othePair.getRightValue() == null){
					result = (rightValue == null);
				} else {
					result = othePair.getRightValue().equals(rightValue);
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
}
