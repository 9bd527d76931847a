package miveren.hlibs.android.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.hlibs.android.services.LocationServices;
import miveren.hlibs.java.JSON;

import org.json.JSONObject;

/**
 * Form that saves a labelled place into ShareStorage's "custom_locations" for LocationPickerDialog;
 * the current position and its address can fill the form.
 */
public class AddCustomLocationDialog extends FullScreenDialog {
    /**
     * Position handed to the address lookup; null when no provider has a fix.
     */
    Location mLastLocation;
    boolean iscancelrequest;

    ProgressDialog progress;
    Button btnloadloc;
    LocationServices tracker;

    /**
     * Starts the address lookup of the current position; AddCustomLocationReceiver fills the form.
     */
    public void loadCurrentLocation() {
        // Cancelling the progress drops the pending result, see AddCustomLocationReceiver.
        progress = ProgressDialog.show(this, getString(R.string.hn_loading), getString(R.string.hn_get_loc), true, true, d -> {
            iscancelrequest = true;
            tracker.stopUpdate();
        });
        // Each new request starts uncancelled.
        iscancelrequest = false;
        tracker = new LocationServices(this);
        // Only the last known fix at this moment is looked up; later updates are not sent.
        mLastLocation = tracker.getLocation();

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // new Handler binds to the main thread that runs this click, so the result is delivered
        // there.
        intent.putExtra("miveren.hnlibs.services.RECEIVER", new AddCustomLocationReceiver(this, new Handler()));
        // A null location makes the service answer with an empty address.
        intent.putExtra("miveren.hnlibs.services.LOCATION_DATA_EXTRA", mLastLocation);
        startService(intent);
    }

    /**
     * Stores {address, longitude, latitude} under the typed label, replacing a place of the same
     * label, and closes with RESULT_OK.
     */
    public void saveLocation() {
        ShareStorage storage = new ShareStorage(this);
        // Labels are the keys of this object, so each label holds one place.
        JSONObject data = storage.loadRef("custom_locations");
        JSONObject item = new JSONObject();
        // Values are kept as the typed strings, so longitude and latitude are text and may be
        // empty.
        JSON.put(item, "address", textOf(R.id.hn_editext_address));
        JSON.put(item, "longitude", textOf(R.id.hn_editext_longitude));
        JSON.put(item, "latitude", textOf(R.id.hn_editext_latitude));
        JSON.put(data, textOf(R.id.hn_editext_label), item);
        storage.saveRef("custom_locations", data);
        // RESULT_OK tells the opener a place was saved.
        setResult(RESULT_OK);
        finish();
    }

    private String textOf(int id) {
        // Fails if id is missing from hn_add_custom_location or is not an EditText.
        return ((EditText) findViewById(id)).getText().toString();
    }

    /**
     * final, so subclasses cannot swap the layout whose field ids saveLocation reads.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_add_custom_location);
        setTitle(getString(R.string.hn_add_location));
        btnloadloc = findViewById(R.id.hn_btn_loadloc);
        btnloadloc.setOnClickListener(v -> loadCurrentLocation());
        findViewById(R.id.hn_btn_save_location).setOnClickListener(v -> saveLocation());
    }
}
