/*
 * Ordered list of images with the view states each belongs to, compared by content so that it can
 * serve as a map key.
 */
package com.mirabex.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class UrlMd5StatesList extends ArrayList<Pair<UrlMd5Pair, int[]>> {

	private static final long serialVersionUID = -9082722525691849813L;

	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public void add(final UrlMd5Pair urlMd5Pair, final int[] states) {
		super.add(new Pair<UrlMd5Pair, int[]>(urlMd5Pair, states));
	}

	@Override
	public boolean equals(final Object object) {
		boolean result = false;
		// instanceof lets anonymous subclasses built with initializer blocks equal plain
		// instances. Order matters, and state arrays are compared by content with Arrays.equals,
		// since Pair.equals would compare them by identity.
		if(object instanceof UrlMd5StatesList) {
			final UrlMd5StatesList other = (UrlMd5StatesList) object;
			if(other.size() == size()) {
				result = true;
				final int size = size();
				for (int index = 0; index < size; index++) {
					final Pair<UrlMd5Pair, int[]> item = get(index);
					final Pair<UrlMd5Pair, int[]> otherItem = other.get(index);
					
					if(item.getLeftValue().equals(otherItem.getLeftValue()) == false) { return false; }
					if(Arrays.equals(item.getRightValue(), otherItem.getRightValue()) == false) { return false; }				
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Sums entry hashes in step with equals, so lists that are equal hash alike.
		int result = 0;
		final int size = size();
		for (int index = 0; index < size; index++) {
			final Pair<UrlMd5Pair, int[]> item = get(index);
			result += item.getLeftValue().hashCode();
			result += Arrays.hashCode(item.getRightValue());
		}
		return result;
	}

}
