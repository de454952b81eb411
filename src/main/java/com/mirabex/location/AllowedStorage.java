/*
 * Holds location consent: true, false, or null while the user has not been asked.
 */
package com.mirabex.location;

public interface AllowedStorage {

	Boolean getAllowed();

	void setAllowed(Boolean allowed);
}
