/*
 * Wraps LocationManager with one listener per provider, registered for GPS, network or both. Every
 * delivered fix is filtered through isBetterLocation before it reaches the single
 * LocationProviderListener. A timeout posted on a Handler fires onLocationTimeout unless a fix
 * arrives first. Any received fix, or any stop, removes that timeout. currentLocation and the
 * force flag are the state shared between deliveries. Callers start collecting, may set a timeout,
 * and stop with the same provider code when done.
 */
package pl.valsaro.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Collects the user's location from the system's providers, numbered 0 GPS, 1 network and 2 both.
 * A received location reaches the listener only when it is better than the last one passed on
 * (see isBetterLocation), unless forceNextLocationChange was called before it. All listener calls
 * come on the main thread.
 */
public class LocationProvider {
	static final int GPS = 0;
	static final int NETWORK = 1;
	static final int BOTH = 2;
	/** A location this much newer replaces the current one whatever its accuracy. */
	private static final long SIGNIFICANT_TIME_MS = 2 * 60 * 1000L;
	/** A newer location from the same provider may be this much less accurate, in metres. */
	private static final float SIGNIFICANT_ACCURACY_LOSS = 200f;

	public interface LocationProviderListener {

		public void onLocationChanged(Location location);

		/** No location came within the time given to setupTimeout. */
		public void onLocationTimeout();

		public void onLocationProviderDisabled();

		public void onLocationProviderEnabled();
	}

	private final LocationManager locationManager;
	private final LocationProviderListener listener;
	/**
	 * The timeout runs on the main looper, the same one updates are requested on, so it and the
	 * fixes touch the state from one thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ProviderListener gpsListener = new ProviderListener();
	private final ProviderListener networkListener = new ProviderListener();
	/**
	 * The last location passed to the listener, null until the first one. isBetterLocation
	 * compares each new fix against it.
	 */
	private Location currentLocation;
	private boolean forceNextLocationChange;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			listener.onLocationTimeout();
		}
	};

	public LocationProvider(Context context, LocationProviderListener listener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
	}

	/**
	 * For BOTH, true when the device has at least one of the two providers.
	 */
	public boolean isProviderSupported(int provider) {
		if (provider == BOTH) {
			// BOTH splits into the two single codes, so the recursion ends after one level.
			return isProviderSupported(GPS) || isProviderSupported(NETWORK);
		}
		final List<String> providers = locationManager.getAllProviders();
		// getAllProviders includes disabled providers, so a provider that is switched off still
		// counts as supported.
		return providers != null && providers.contains(getProviderName(provider));
	}

	/**
	 * The next received location is passed on even if it is not better than the current one.
	 */
	public void forceNextLocationChange() {
		forceNextLocationChange = true;
	}

	/**
	 * Asks for updates at most every minTimeMs and minDistance metres. A provider the device
	 * lacks is skipped.
	 */
	public void startCollecting(int provider, long minTimeMs, int minDistance) {
		if (provider == BOTH) {
			// Each half is checked on its own, so on a device without GPS only the network
			// listener gets registered.
			startCollecting(GPS, minTimeMs, minDistance);
			startCollecting(NETWORK, minTimeMs, minDistance);
		} else if (isProviderSupported(provider)) {
			locationManager.requestLocationUpdates(getProviderName(provider), minTimeMs, minDistance,
					getListener(provider), Looper.getMainLooper());
		}
	}

	/**
	 * onLocationTimeout follows unless a location arrives within ms. A new call replaces the
	 * previous timeout.
	 */
	public void setupTimeout(int ms) {
		// Removing first keeps at most one timeout pending. setupTimeout(5000) followed by
		// setupTimeout(10000) leaves only the 10 s one.
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, ms);
	}

	/**
	 * The provider's last known location, or null. For BOTH it is the newer of the two.
	 */
	public Location getLastLocation(int provider) {
		if (provider == BOTH) {
			final Location gps = getLastLocation(GPS);
			final Location network = getLastLocation(NETWORK);
			if (gps == null) {
				return network;
			} else if (network == null) {
				return gps;
			} else {
				// The newer fix by time wins. On equal times the GPS location is returned.
				return network.getTime() > gps.getTime() ? network : gps;
			}
		}
		if (!isProviderSupported(provider)) {
			return null;
		}
		// May still be null when the provider has no fix yet.
		return locationManager.getLastKnownLocation(getProviderName(provider));
	}

	/**
	 * Stops the updates of the provider and cancels a pending timeout.
	 */
	public void stopCollecting(int provider) {
		// The timeout is shared, so stopping either provider cancels it, even while the other
		// keeps collecting.
		handler.removeCallbacks(timeoutRunnable);
		if (provider == BOTH) {
			stopCollecting(GPS);
			stopCollecting(NETWORK);
		} else {
			locationManager.removeUpdates(getListener(provider));
		}
	}

	private void onLocationReceived(Location location) {
		// Any fix cancels the timeout, even one that is then rejected as not better.
		handler.removeCallbacks(timeoutRunnable);
		if (forceNextLocationChange || isBetterLocation(location, currentLocation)) {
			// The force flag covers exactly one fix and is reset before the listener runs.
			forceNextLocationChange = false;
			currentLocation = location;
			listener.onLocationChanged(location);
		}
	}

	/**
	 * A location is better when there is none yet, when it is over two minutes newer, when it is
	 * more accurate, or when it is not older and either not less accurate or from the same
	 * provider and at most 200 m less accurate. So successive GPS fixes follow a moving user, while
	 * a coarse network fix does not replace a recent GPS fix.
	 */
	private boolean isBetterLocation(Location location, Location current) {
		if (current == null) {
			return true;
		}
		// Example: the current fix is at time 0 with 10 m accuracy. A GPS fix 30 s later with 150
		// m gives timeDelta 30,000 and accuracyDelta 140 from the same provider, so it is
		// accepted. A network fix at that moment with 150 m is rejected.
		final long timeDelta = location.getTime() - current.getTime();
		if (timeDelta > SIGNIFICANT_TIME_MS) {
			return true;
		} else if (timeDelta < -SIGNIFICANT_TIME_MS) {
			return false;
		}
		final float accuracyDelta = location.getAccuracy() - current.getAccuracy();
		// A null provider counts as different from any provider.
		final boolean sameProvider = location.getProvider() != null && location.getProvider().equals(current.getProvider());
		// Example: a fix 10 s older (timeDelta -10,000) that is 5 m more accurate (accuracyDelta
		// -5) is accepted, because more accuracy wins within the two-minute window.
		return accuracyDelta < 0
				|| (timeDelta >= 0 && (accuracyDelta == 0 || (sameProvider && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS)));
	}

	private String getProviderName(int provider) {
		switch (provider) {
		case GPS:
			return LocationManager.GPS_PROVIDER;
		case NETWORK:
			return LocationManager.NETWORK_PROVIDER;
		default:
			// Only GPS and NETWORK have names. The BOTH branches split it before it reaches here,
			// and any other code throws.
			throw new IllegalArgumentException("unknown provider " + provider);
		}
	}

	private ProviderListener getListener(int provider) {
		// Any code other than GPS maps to the network listener.
		return provider == GPS ? gpsListener : networkListener;
	}

	/**
	 * One listener per provider, since the system may keep a single registration per listener.
	 */
	private final class ProviderListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			onLocationReceived(location);
		}

		/** Required by LocationListener before API 29; the status is not used. */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			// The provider's name is not passed on, so the listener cannot tell whether GPS or
			// network was enabled or disabled.
			listener.onLocationProviderEnabled();
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onLocationProviderDisabled();
		}
	}
}
