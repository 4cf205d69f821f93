package com.calbevo.lib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.calbevo.lib.R;
import com.calbevo.lib.exception.CalbeVoException;

/**
 * Gets one location fix from the phone's location providers (GPS and network) through the
 * LocationManager. The first fix an enabled provider reports is handed over; when none comes
 * within FIX_TIMEOUT, the newer of the providers' last known fixes is handed over instead, or null
 * when there is none. The result is delivered once, on the handler's thread.
 */
public class MyLocation {
	private static final String TAG = MyLocation.class.getSimpleName();

	/** How long to wait for a fresh fix before falling back to the last known one (ms). */
	public static final long FIX_TIMEOUT = 20000;

	/**
	 * Receives the fix; location is null when no provider could give one.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private Handler handler = null;
	private LocationManager lm = null;
	private LocationResult locationResult = null;
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	private boolean delivered = false;

	public MyLocation(Handler _handler) {
		handler = _handler;
	}

	/**
	 * Starts listening on every enabled provider. Throws with the app's "no location" message when
	 * neither GPS nor the network provider is enabled.
	 */
	public boolean getLocation(Context context, LocationResult result) throws CalbeVoException {
		locationResult = result;
		delivered = false;
		if (lm == null) {
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		// A provider the device lacks throws, and is then treated as disabled.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			gps_enabled = false;
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			network_enabled = false;
		}

		if (!gps_enabled && !network_enabled) {
			throw new CalbeVoException(context.getString(R.string.error_no_gps));
		}

		try {
			if (gps_enabled) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps, handler.getLooper());
			}
			if (network_enabled) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork, handler.getLooper());
			}
		} catch (SecurityException se) {
			Log.e(TAG, "requestLocationUpdates", se);
			throw new CalbeVoException(context.getString(R.string.error_no_gps));
		}

		handler.postDelayed(getLastLocation, FIX_TIMEOUT);
		return true;
	}

	/**
	 * Hands the fix over once; later fixes and the time-out are ignored.
	 */
	private synchronized void deliver(final Location location) {
		if (delivered) {
			return;
		}
		delivered = true;

		handler.removeCallbacks(getLastLocation);
		try {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		} catch (Exception e) {
		}

		if (locationResult != null) {
			locationResult.gotLocation(location);
		}
	}

	private LocationListener locationListenerGps = new SimpleLocationListener();

	private LocationListener locationListenerNetwork = new SimpleLocationListener();

	private class SimpleLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * No fresh fix in time: the newer of the last known GPS and network fixes, or null.
	 */
	private Runnable getLastLocation = new Runnable() {
		@Override
		public void run() {
			Location gps_loc = null;
			Location net_loc = null;
			try {
				if (gps_enabled) {
					gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (network_enabled) {
					net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException se) {
				Log.e(TAG, "getLastKnownLocation", se);
			}

			if (gps_loc != null && net_loc != null) {
				deliver(gps_loc.getTime() > net_loc.getTime() ? gps_loc : net_loc);
			} else if (gps_loc != null) {
				deliver(gps_loc);
			} else {
				deliver(net_loc);
			}
		}
	};
}
