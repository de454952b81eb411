/*
 * Asks the user for location consent or GPS, answering through the allow or deny callback.
 */
package com.mirabex.location;

public interface AllowLocationDelegate {
	void showDialog(Runnable allow, Runnable deny);

	void showEnableGPSDialog(Runnable allow, Runnable deny);
}
