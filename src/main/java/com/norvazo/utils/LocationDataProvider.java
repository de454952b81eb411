/*
 * Obtains one device location and hands it to a LocationResult. getLocation registers listeners on
 * whichever of the GPS and network providers are enabled and starts a 20 second timer. The first
 * fix from either listener cancels the timer, is delivered, and removes both listeners; if the
 * timer expires first, it removes them and delivers the newer last known location, or null. With
 * neither provider on, null is delivered at once and the user may be offered the location settings
 * screen. lm, the enabled flags and locationResult are shared by these paths, so getLocation must
 * run before cancelLocationRetrieving or the timer task.
 */
package com.norvazo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.mirabex.uv.controller.Kernel;
import com.norvazo.logging.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

public class LocationDataProvider {

	LocationManager lm;

	LocationResult locationResult;
	boolean gps_enabled = false;

	boolean network_enabled = false;

	/**
	 * The first fix ends the request: the timer is cancelled so the fallback reports nothing more,
	 * and both providers' listeners are removed, not just this one.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			timeoutTimer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timeoutTimer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Created anew by each getLocation call that starts listening; its single task is the 20
	 * second fallback.
	 */
	Timer timeoutTimer;
	private Context context;

	public LocationDataProvider(Context context) {
		this.context = context;
	}

	public boolean getLocation(LocationResult result) {
	    boolean locationIsFounded = false;
		locationResult = result;
		if (lm == null) {
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// If the query throws, the flag keeps its earlier value (false on the first call) and the
		// error is logged.
		try {
		    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		    LogFactory.get().e(LocationDataProvider.class, "", ex);
		}

		try {
		    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		    LogFactory.get().e(LocationDataProvider.class, "", ex);
		}
		
		System.out.println(gps_enabled + " " + network_enabled);

		// don't start listeners if no provider is enabled

		if (!gps_enabled && !network_enabled) {
			result.gotLocation(null);
			// The settings prompt keeps appearing until the user once chooses No, which sets the
			// Kernel flag.
			if (!Kernel.get().getUserDoesNotWantEnableGPS())
				showProviderEnableAlert();
		} else {

			if (gps_enabled)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						locationListenerGps);
			if (network_enabled)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
						0, locationListenerNetwork);
			timeoutTimer = new Timer();
			// 20000 ms: if no listener reports within 20 seconds, GetLastLocation runs on the
			// timer's own thread.
			timeoutTimer.schedule(new GetLastLocation(), 20000);
			
			locationIsFounded = true;
		}
		// True means listening has started and the result arrives later; false means null was
		// already delivered.
		return locationIsFounded;
	}
	
    private void showProviderEnableAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Yout GPS seems to be disabled, do you want to enable it?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       launchGPSOptions();
                   }
               }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       Kernel.get().setUserDoesNotWantEnableGPS(true);
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void launchGPSOptions() {
        // Resolved by the action alone, so whichever settings app the device has opens its location screen.
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets the settings screen start even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
	
	/**
	 * Stops both listeners; lm is set only in getLocation, so a prior getLocation call is
	 * required.
	 */
	public void cancelLocationRetrieving() {
		lm.removeUpdates(locationListenerGps);
		lm.removeUpdates(locationListenerNetwork);
	}

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one

			if (gps_loc != null && net_loc != null) {
				// The newer fix by timestamp wins; when the times are equal, the network one is
				// used.
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}
			if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				locationResult.gotLocation(net_loc);
				return;
			}
			locationResult.gotLocation(null);
		}
	}

}
