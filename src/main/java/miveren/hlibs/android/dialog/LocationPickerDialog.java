/*
 * Shows a full-screen picker of saved locations, plus a button that either opens the system
 * location settings or resolves the current position to an address. Saved entries come from
 * ShareStorage under "custom_locations" and are listed through a Swipeable list; tapping one
 * returns its fields as the activity result, and swiping deletes it from storage. The
 * current-location path creates a LocationServices tracker and starts FetchAddressIntentService
 * with a LocationPickerReceiver, which reads this class's package-private progress, tracker,
 * buttonUpdateLoc and iscancelrequest fields.
 */
package miveren.hlibs.android.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.hlibs.android.services.LocationServices;
import miveren.hlibs.android.touch.Swipeable;
import miveren.hlibs.java.JSON;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPickerDialog extends FullScreenDialog {
    private Location mLastLocation;
    /**
     * Read and cleared by LocationPickerReceiver; when true, the next address result is discarded.
     * Reset to false each time a lookup starts.
     */
    boolean iscancelrequest;

    ProgressDialog progress;
    Button buttonUpdateLoc;
    LocationServices tracker;
    private Swipeable<JSONObject> locationData;
    private RecyclerView recyclerView;

    public static final int DEF_LOC_PICKER = 0x3dd;

    /**
     * Builds the list adapter on the first call that finds stored data, and on later calls refills
     * that adapter's list in place. Each stored entry is a JSON object keyed by its label, and the
     * key is copied into the object as "label", so {"Home": {...}} yields an item whose label is
     * "Home".
     */
    public void loadCustomLocations() {
        final ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
        final ShareStorage cacheLocation = new ShareStorage(this);
        final JSONObject data = cacheLocation.loadRef("custom_locations");
        if (locationData == null) {
            // With nothing stored the adapter is not created, so the next call takes this branch
            // again.
            if (data.length() <= 0) {
                return;
            }
            for (int i = 0; i < data.names().length(); i++) {
                JSONObject item = null;
                // An entry whose value is not a JSON object throws here and is skipped.
                try {
                    String name = data.names().get(i).toString();
                    item = data.getJSONObject(name);
                    item.put("label", name);
                    arrayList.add(item);
                } catch (JSONException e) {
                }
            }
            locationData = new Swipeable<>(LocationPickerDialog.this, arrayList, R.layout.hn_item_location_view, (holder, items, position) -> {
                final JSONObject item = items.get(position);
                holder.itemView.setOnClickListener(v -> {
                    // All four fields are returned as strings, including latitude and longitude.
                    Intent intent = new Intent();
                    intent.putExtra("address", JSON.getString(item, "address"));
                    intent.putExtra("label", JSON.getString(item, "label"));
                    intent.putExtra("longitude", JSON.getString(item, "longitude"));
                    intent.putExtra("latitude", JSON.getString(item, "latitude"));
                    setResult(RESULT_OK, intent);
                    finish();
                });
                ((TextView) holder.itemView.findViewById(R.id.textViewLabel))
                        .setText(JSON.getString(item, "label"));
                ((TextView) holder.itemView.findViewById(R.id.textViewAddress))
                        .setText(JSON.getString(item, "address"));
            }, item -> {
                // Swiping removes the entry by its label from what is stored now, not from the
                // object of the first load, which lacks places added since.
                JSONObject stored = cacheLocation.loadRef("custom_locations");
                stored.remove(JSON.getString(item, "label"));
                cacheLocation.saveRef("custom_locations", stored);
            });
            locationData.setSwipeable(recyclerView);
        } else {
            // The adapter's own list is emptied and refilled, so the bound adapter keeps the same
            // list and only needs notifyDataSetChanged.
            locationData.data.clear();
            // names() is null when no locations are stored
            if (data.length() > 0) {
                for (int i = 0; i < data.names().length(); i++) {
                    JSONObject item = null;
                    try {
                        String name = data.names().get(i).toString();
                        item = data.getJSONObject(name);
                        item.put("label", name);
                        locationData.data.add(item);
                    } catch (JSONException e) {
                    }
                }
            }
            locationData.notifyDataSetChanged();
        }
    }

    /**
     * Chooses the button's text, icon and action from the provider state. Only when both the GPS
     * and network providers are off does it offer the settings screen, launched with request code
     * 1 so that onActivityResult re-checks the providers on return.
     */
    public void updateLocationButton() {

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            buttonUpdateLoc.setText(R.string.hnlibs_tap_open_gps);
            buttonUpdateLoc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.hnlibs_ic_add_location);
            buttonUpdateLoc.setOnClickListener(v -> {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
            });
        } else {
            buttonUpdateLoc.setText(R.string.hnlibs_use_current_location);
            buttonUpdateLoc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.hnlibs_ic_my_location);
            buttonUpdateLoc.setOnClickListener(v -> {

                // Progress and tracker must exist before the service starts, because the receiver
                // stops and dismisses them when the result arrives.
                progress = ProgressDialog.show(this, getString(R.string.hn_loading), getString(R.string.hn_get_loc), true);
                progress.show();
                iscancelrequest = false;
                tracker = new LocationServices(this);
                mLastLocation = tracker.getLocation();

                // The Handler is created on the main thread running this click listener, so the
                // receiver's callback runs on that thread and can touch views.
                LocationPickerReceiver locationPickerReceiver = new LocationPickerReceiver(LocationPickerDialog.this, new Handler());
                Intent intent = new Intent(LocationPickerDialog.this, FetchAddressIntentService.class);
                intent.putExtra("miveren.hnlibs.services.RECEIVER", locationPickerReceiver);
                intent.putExtra("miveren.hnlibs.services.LOCATION_DATA_EXTRA", mLastLocation);
                startService(intent);
            });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, so a return from the location settings refreshes the
        // button.
        updateLocationButton();
        // returning from AddCustomLocationDialog
        if (requestCode == 295) {
            loadCustomLocations();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_location_picker_dialog);
        setTitle(getString(R.string.hn_select_location));
        buttonUpdateLoc = findViewById(R.id.hnlibs_btnGetlocation);
        recyclerView = findViewById(R.id.hn_recyleview_listsave_location);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Request code 295 must match the one onActivityResult checks before it reloads the list.
        findViewById(R.id.hnlibs_btnAddMoreLocation).setOnClickListener(
                v -> startActivityForResult(new Intent(this, AddCustomLocationDialog.class), 295));

        updateLocationButton();
        loadCustomLocations();


    }
}
