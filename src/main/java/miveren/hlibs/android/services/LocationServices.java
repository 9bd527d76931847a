package miveren.hlibs.android.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Follows the device position from the enabled GPS and network providers, starting from their
 * last known fix, until stopUpdate is called. Must be created on a thread with a Looper.
 */
public class LocationServices implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    /**
     * Requests updates at once; without location permission requestLocationUpdates throws
     * SecurityException.
     */
    public LocationServices(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Disabled providers are skipped; with none enabled getLocation stays null until one
            // is enabled and reports.
            if (!locationManager.isProviderEnabled(provider))
                continue;
            // 0 ms and 0 m: every fix a provider produces reaches onLocationChanged.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            // The newest of the providers' last fixes is kept.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime()))
                location = last;
        }
    }

    /**
     * The latest known position, or null when no provider has one yet.
     */
    public Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any update replaces the fix, even one older than the last or from the other provider.
        this.location = location;
    }

    public void stopUpdate() {
        // Ends updates from both providers for this listener.
        locationManager.removeUpdates(this);
    }
}
