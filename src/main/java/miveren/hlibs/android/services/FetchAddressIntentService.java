package miveren.hlibs.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the Location of the request into an address with the platform Geocoder and sends it to the
 * request's ResultReceiver; "" when there is no location or no address.
 */
public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        // Names the worker thread; queued intents are handled there one at a time.
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Keys must match those AddCustomLocationDialog puts; without a receiver the final send
        // throws.
        ResultReceiver receiver = intent.getParcelableExtra("miveren.hnlibs.services.RECEIVER");
        Location location = intent.getParcelableExtra("miveren.hnlibs.services.LOCATION_DATA_EXTRA");
        String address = "";
        if (location != null) {
            try {
                // getFromLocation blocks on the network, allowed on this worker thread;
                // IOException when the service cannot be reached.
                List<Address> addresses = new Geocoder(this, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    // The address lines joined with ", ".
                    Address found = addresses.get(0);
                    StringBuilder builder = new StringBuilder();
                    // getMaxAddressLineIndex is -1 for an address with no lines, which gives ""
                    // and code 1.
                    for (int i = 0; i <= found.getMaxAddressLineIndex(); i++) {
                        if (i > 0)
                            builder.append(", ");
                        builder.append(found.getAddressLine(i));
                    }
                    address = builder.toString();
                }
            } catch (IOException e) {
                // A failed lookup falls through to sending "".
                e.printStackTrace();
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("miveren.hnlibs.services.RESULT_DATA_KEY", address);
        // The receivers read only the address; the code is 0 when one was found, 1 otherwise.
        receiver.send("".equals(address) ? 1 : 0, bundle);
    }
}
