// Stand-in for the device's geocoding backend behind android.location.Geocoder: every
// Geocoder instance, including one an app creates itself, answers getFromLocation with the
// addresses set here (Robolectric's own ShadowGeocoder keeps answers per instance, out of reach
// of a Geocoder created inside a service). Use: @Config(shadows = KnownPlaceGeocoder.class).
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class KnownPlaceGeocoder {
    /** The answer for any position; empty means "no address found". */
    public static List<Address> places = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The position is ignored, so every point gets the same addresses.
        return new ArrayList<>(places.subList(0, Math.min(maxResults, places.size())));
    }
}
