package com.mirabex.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.norvazo.logging.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Refreshes the device location on a Timer every 30 minutes and hands fixes to receivers once the
 * user has allowed it. requestLockObject keeps timer lookups and on-demand requests from
 * overlapping, the instance monitor guards only the timer, so no caller waits for a lookup, and
 * locationLockObject guards the cached location.
 */
public class LocationProvider {

	/**
	 * Longest wait for a fix per request, 30 s.
	 */
	private static final long GET_LOCATION_TIMEOUT = 30000;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms between timer refreshes.
	 */
	protected static final long TIMER_STEP = 30 * 60 * 1000;
	protected static final long TIMER_DELAY = 5 * 1000;
	protected static final long SLEEP_FOR_ENABLEGPS = 2 * 1000;
	private Location currentLocation = null;
	private Location previousCurrentLocation = null;
	private LocationPair currentLocationPair = null;
	private Object locationLockObject = new Object();
	private Object requestLockObject = new Object();
	private AllowLocationDelegate allowLocationDelegate = null;
	private Object allowLocationDelegateLockObject = new Object();

	private Timer timer = null;
	private final Context context;
	private Object allowedStorageLockObject = new Object();
	private AllowedStorage allowedStorage;

	protected LocationManager locationMananger = null;

	public LocationProvider(Context context) {
		this(context, new DefaultAllowedStorage());
	}

	public LocationProvider(Context context, AllowedStorage allowedStorage) {
		this.context = context;
		this.allowedStorage = allowedStorage;
		// Set here so a request made before start()'s thread has run finds it.
		locationMananger = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Runs on a new thread so the caller returns at once. stop() comes first so a restart never
	 * leaves two timers running.
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				stop();
				synchronized (LocationProvider.this) {
					if (locationMananger == null)
						locationMananger = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				}
				resume();
			}
		}).start();
	}

	public AllowedStorage getAllowedStorage() {
		synchronized (allowedStorageLockObject) {
			return allowedStorage;
		}
	}

	public void setAllowedStorage(AllowedStorage allowedStorage) {
		synchronized (allowedStorageLockObject) {
			this.allowedStorage = allowedStorage;
		}
	}

	public AllowLocationDelegate getAllowLocationDelegate() {
		synchronized (allowLocationDelegateLockObject) {
			return allowLocationDelegate;
		}
	}

	public void setAllowLocationDeletage(AllowLocationDelegate allowLocationDelegate) {
		synchronized (allowLocationDelegateLockObject) {
			this.allowLocationDelegate = allowLocationDelegate;
		}
	}

	/**
	 * Cancel repeat frequency if running
	 */
	public void stop() {
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Holds requestLockObject so a timed refresh never runs alongside an on-demand request. The
	 * null receiver means only the cache is updated.
	 */
	private TimerTask createTimeTask() {
		return new TimerTask() {
			public void run() {
				synchronized (requestLockObject) {
					tryToGetLocation(null);
				}
			}
		};
	}

	/**
	 * Get the latest known location (not block caller thread)
	 */
	public LocationPair getLastestLocationPair() {
		synchronized (locationLockObject) {
			return currentLocationPair;
		}
	}

	/**
	 * Get a current location (not block caller thread)
	 */
	public void getLocation(final LocationReceiver locationReceiver) {
		// Under the monitor this only takes a snapshot of the cache. The real work runs on new
		// threads, so the caller is never blocked.
		synchronized (LocationProvider.this) {
			// Check to see if we have a previous location for
			// which we dont mind settling for
			Location cachedLocation;
			synchronized (locationLockObject) {
				cachedLocation = currentLocation;
			}
			// A cached fix exists, so after the permission check it is answered from the cache
			// with no new lookup.
			if (cachedLocation != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final AllowLocationDelegate delegate = getAllowLocationDelegate();
						// The user is asked only while undecided and a delegate is set. With no
						// delegate, an undecided user ends up with null results below.
						if (getAllowedStorage().getAllowed() == null && delegate != null) {
							// The dialog runs on its own thread while this thread waits on the
							// delegate's monitor until an answer callback notifies it.
							new Thread(new Runnable() {
								@Override
								public void run() {
									delegate.showDialog(new Runnable() {

										@Override
										public void run() {
											getAllowedStorage().setAllowed(true);
											synchronized (delegate) {
												delegate.notify();
											}

										}
									}, new Runnable() {

										@Override
										public void run() {
											getAllowedStorage().setAllowed(false);
											synchronized (delegate) {
												delegate.notify();
											}
										}
									});

								}
							}).start();
							synchronized (delegate) {
								try {
									delegate.wait();
								} catch (InterruptedException e) {
									LogFactory.get().e(LocationProvider.class, "", e);
								}
							}
						}

						// Only an explicit true grants access. Null or false yields a null
						// location and pair.
						if (Boolean.valueOf(true).equals(getAllowedStorage().getAllowed())) {
							synchronized (locationLockObject) {
								locationReceiver.gotLocation(currentLocation, currentLocationPair);
							}
						} else {
							locationReceiver.gotLocation(null, null);
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Holding requestLockObject for the whole request, including the dialogs
						// and the up to 30 s lookup, keeps the timer task from starting a
						// parallel lookup.
						synchronized (requestLockObject) {

							final AllowLocationDelegate delegate = getAllowLocationDelegate();
							if (getAllowedStorage().getAllowed() == null && delegate != null) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										delegate.showDialog(new Runnable() {

											@Override
											public void run() {
												getAllowedStorage().setAllowed(true);
												synchronized (delegate) {
													delegate.notify();
												}

											}
										}, new Runnable() {

											@Override
											public void run() {
												getAllowedStorage().setAllowed(false);
												synchronized (delegate) {
													delegate.notify();
												}
											}
										});

									}
								}).start();
								synchronized (delegate) {
									try {
										delegate.wait();
									} catch (InterruptedException e) {
										LogFactory.get().e(LocationProvider.class, "", e);
									}
								}
							}

							if (Boolean.valueOf(true).equals(getAllowedStorage().getAllowed())) {

								// If GPS is off, the settings screen is offered. Either answer
								// wakes this thread, and the lookup proceeds regardless.
								boolean gpsEnabled = locationMananger.isProviderEnabled(LocationManager.GPS_PROVIDER);
								if (!gpsEnabled && delegate != null) {
									new Thread(new Runnable() {

										@Override
										public void run() {
											delegate.showEnableGPSDialog(new Runnable() {
												@Override
												public void run() {
													launchGPSOptions();
													try {
														// Gives the settings screen 2 s before the waiting
														// thread continues.
														Thread.sleep(SLEEP_FOR_ENABLEGPS);
													} catch (InterruptedException e) {
														LogFactory.get().e(LocationProvider.class, "", e);
													}
													synchronized (delegate) {
														delegate.notify();
													}

												}
											}, new Runnable() {

												@Override
												public void run() {
													synchronized (delegate) {
														delegate.notify();
													}

												}
											});

										}
									}).start();
									synchronized (delegate) {
										try {
											delegate.wait();
										} catch (InterruptedException e) {
											LogFactory.get().e(LocationProvider.class, "", e);
										}
									}
								}
								tryToGetLocation(locationReceiver);
							} else {
								locationReceiver.gotLocation(null, null);
							}
						}

					}
				}).start();
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the stored context is not necessarily an
	 * Activity. The intent is resolved by its action alone, so the device's settings app opens its
	 * location screen; a device without one is only logged, so the waiting request still goes on.
	 */
	private void launchGPSOptions() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			LogFactory.get().e(LocationProvider.class, "", e);
		}
	}

	/**
	 * Blocks the calling thread for up to 30 s. GPS and network updates feed one listener, and the
	 * first fix updates the cache and wakes the waiter. A null receiver only refreshes the cache.
	 */
	protected void tryToGetLocation(final LocationReceiver locationReceiver) {
		if (Boolean.valueOf(true).equals(getAllowedStorage().getAllowed())) {
			final LocationListener locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					synchronized (locationLockObject) {
						currentLocation = location;
						currentLocationPair = new LocationPair(
								String.format("%f", currentLocation.getLatitude()),
								String.format("%f", currentLocation.getLongitude()));
						// Unregistering after the first fix keeps the other provider from
						// overwriting it.
						locationMananger.removeUpdates(this);
						// Here this is the listener, the same monitor tryToGetLocation waits on.
						synchronized (this) {
							this.notify();
						}
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}
			};
			LogFactory.get().i(LocationProvider.class, "updating current location");
			synchronized (locationLockObject) {
				// Kept so a request that got no new fix can be detected by reference comparison
				// below.
				previousCurrentLocation = currentLocation;
			}
			// Callbacks arrive on the main looper, so the thread waiting below must not be the
			// main thread or no fix can arrive before the timeout.
			locationMananger.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListener, Looper.getMainLooper());
			locationMananger.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListener, Looper.getMainLooper());

			synchronized (locationListener) {
				try {
					locationListener.wait(GET_LOCATION_TIMEOUT);
				} catch (InterruptedException e) {
					LogFactory.get().e(LocationProvider.class, "", e);
				}
			}
			// Also unregisters on timeout. After a fix, this repeats the listener's own removal.
			locationMananger.removeUpdates(locationListener);

			synchronized (locationLockObject) {
				// On timeout the receiver still gets the older cached fix, which may be null.
				if (currentLocation == previousCurrentLocation) {
					LogFactory.get().w(LocationProvider.class, "CurrentLocation is not updated");
				}
				if (locationReceiver != null)
					locationReceiver.gotLocation(currentLocation, currentLocationPair);
			}
		} else if (locationReceiver != null) {
			locationReceiver.gotLocation(null, null);
		}
	}

	/**
	 * Create a new repeat frequency timer
	 */
	private void createTimer() {
		// Create a new timer
		synchronized (LocationProvider.this) {
			timer = new Timer();
			// The first refresh comes after 5 s, then every 30 minutes at a fixed rate.
			timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY, TIMER_STEP);
		}
	}

	/**
	 * Simply stop the timer updates
	 */
	public void pause() {
		stop();
	}

	/**
	 * Start the timer frequency again
	 */
	public void resume() {
		// A timer is created only when none exists, so repeated resume calls never stack timers.
		synchronized (LocationProvider.this) {
			if (timer == null)
				createTimer();
		}
	}
}
