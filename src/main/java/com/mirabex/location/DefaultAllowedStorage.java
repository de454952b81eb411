/*
 * Keeps the consent flag in memory only; it is volatile, so any thread reads the latest value
 * written.
 */
package com.mirabex.location;

public class DefaultAllowedStorage implements AllowedStorage {

	private volatile Boolean allowed = null;

	@Override
	public Boolean getAllowed() {
		return allowed;
	}

	@Override
	public void setAllowed(Boolean allowed) {
		this.allowed = allowed;
	}
}
