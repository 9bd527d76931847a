/*
 * Drives LocationPickerDialog and AddCustomLocationDialog through Robolectric, with both location
 * permissions granted, GPS enabled and the geocoder's places emptied before every test.
 * knownPosition sets the last known GPS fix and the address lines the geocoder hands back for it.
 * A click on a screen's button starts FetchAddressIntentService, and runStartedService then runs
 * that service's work and drains the main looper so the screen's receiver sees the result. The
 * tests check what each screen shows, what it returns through setResult, what it keeps in
 * ShareStorage, and that no location listener is left registered afterwards.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import geocoder.KnownPlaceGeocoder;

import miveren.hlibs.R;
import miveren.hlibs.android.Rows;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * LocationPickerDialog's jobs: places saved through AddCustomLocationDialog, listed, picked and
 * swiped away; the current position resolved through FetchAddressIntentService. Robolectric's
 * LocationManager and a Geocoder stand-in play the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KnownPlaceGeocoder.class)
public class LocationPickerDialogTest {
    private Application app;
    /**
     * Shadow of the system LocationManager: tests switch providers and set fixes through it, and
     * read its registered update listeners.
     */
    private ShadowLocationManager locations;

    @Before
    public void gpsOn() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so every test here runs the path where the app holds
        // location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS starts enabled; only the settings test turns providers off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The field is static, so it is reset here; otherwise one test's address would answer the
        // next test's lookups.
        KnownPlaceGeocoder.places = new ArrayList<>();
    }

    @Test
    public void placesAreSavedListedSwipedAwayAndPicked() throws Exception {
        // Two address lines, which the form joins with a comma and a space, as the address
        // assertion below expects.
        knownPosition(48.85, 2.35, "1 Rue de Test", "Paris");
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();

        // First place: the form's button fills coordinates and address from the current position.
        AddCustomLocationDialog form = openForm(picker);
        form.btnloadloc.performClick();
        // The click only starts the service, so its result reaches the form only after
        // runStartedService runs it.
        runStartedService(form.progress);
        assertEquals("48.85", text(form, R.id.hn_editext_latitude));
        assertEquals("2.35", text(form, R.id.hn_editext_longitude));
        assertEquals("1 Rue de Test, Paris", text(form, R.id.hn_editext_address));
        // The null fields keep what the lookup filled in, so "Home" is saved with the looked-up
        // coordinates and address.
        save(picker, form, "Home", null, null, null);

        form = openForm(picker);
        // This place is typed in by hand, with no lookup.
        save(picker, form, "Work", "2 Test Road", "51.5", "-0.12");
        // Rows appear in the order the places were saved.
        assertEquals(Arrays.asList("Home", "Work"), labels(picker));

        // Swiped through the ItemTouchHelper the picker registered on its list.
        RecyclerView list = list(picker);
        ItemTouchHelper.Callback swipe = swipeCallback(list);
        RecyclerView.ViewHolder home = list.findViewHolderForAdapterPosition(0);
        // The callback offers a left swipe only and no drag directions.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT), swipe.getMovementFlags(list, home));
        // One swipe removes both the row and the place's entry under "custom_locations" in
        // ShareStorage.
        swipe.onSwiped(home, ItemTouchHelper.LEFT);
        assertEquals(Arrays.asList("Work"), labels(picker));
        JSONObject stored = new ShareStorage(app).loadRef("custom_locations");
        assertFalse(stored.has("Home"));
        assertEquals("2 Test Road", stored.getJSONObject("Work").getString("address"));

        // With "Home" gone, row 0 is "Work". Tapping it returns its four fields as string extras
        // and finishes the picker.
        list(picker).getChildAt(0).performClick();
        ShadowActivity result = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        assertEquals("Work", data.getStringExtra("label"));
        assertEquals("2 Test Road", data.getStringExtra("address"));
        assertEquals("51.5", data.getStringExtra("latitude"));
        assertEquals("-0.12", data.getStringExtra("longitude"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void currentLocationReturnsItsAddress() throws Exception {
        knownPosition(40.0, -73.0, "5 Main St", "Springfield");
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        // GPS is on, so this click starts the address service and does not open settings.
        picker.buttonUpdateLoc.performClick();
        runStartedService(picker.progress);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("5 Main St, Springfield", shadowOf(picker).getResultIntent().getStringExtra("address"));
        assertTrue(picker.isFinishing());
        // Empty only if the screen removed its location listener once the address arrived.
        assertTrue("location updates still running", locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutAnAddressThePickerStaysOpenAndSaysSo() throws Exception {
        String unable = app.getString(R.string.hnlib_unable_get_loc);
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();

        // No fix at all: the service gets no location.
        picker.buttonUpdateLoc.performClick();
        // knownPosition was never called, so there is no last known fix to resolve.
        runStartedService(picker.progress);
        assertFalse(picker.isFinishing());
        assertTrue(shows(picker.getWindow().getDecorView(), unable));

        // A fix the geocoder has no address for.
        knownPosition(10.0, 10.0);
        // A new picker, so the result intent checked below cannot come from the first one.
        picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        picker.buttonUpdateLoc.performClick();
        runStartedService(picker.progress);
        assertFalse(picker.isFinishing());
        // A null result intent means the picker never called setResult.
        assertNull(shadowOf(picker).getResultIntent());
        assertTrue(shows(picker.getWindow().getDecorView(), unable));
    }

    @Test
    public void aFailureWithoutAnAddressEntrySaysSo() {
        String unable = app.getString(R.string.hnlib_unable_get_loc);
        AddCustomLocationDialog form = Robolectric.buildActivity(AddCustomLocationDialog.class).setup().get();
        form.btnloadloc.performClick();
        // Result code 1 with an empty Bundle is sent straight to the receiver, with null as the
        // second constructor argument and no service involved. The form must still show the
        // failure text.
        new AddCustomLocationReceiver(form, null).send(1, new Bundle());
        // Runs anything the receiver posted to the main thread before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(form.getWindow().getDecorView(), unable));
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        picker.buttonUpdateLoc.performClick();
        new LocationPickerReceiver(picker, null).send(1, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(picker.getWindow().getDecorView(), unable));
    }

    @Test
    public void withLocationOffTheButtonOpensLocationSettingsAndUpdatesOnReturn() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the button carries the open-GPS text and a click opens location
        // settings instead of starting the service.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        assertEquals(app.getString(R.string.hnlibs_tap_open_gps), picker.buttonUpdateLoc.getText().toString());
        picker.buttonUpdateLoc.performClick();
        Intent settings = shadowOf(picker).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Turning on only the network provider must be enough for the screen to count location as
        // available.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result is RESULT_CANCELED, as after a plain back from settings, yet the label below
        // must still switch back.
        shadowOf(picker).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.hnlibs_use_current_location), picker.buttonUpdateLoc.getText().toString());
        picker.buttonUpdateLoc.performClick();
        // A click now starts the address service.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCancelledLookupLeavesTheFormAlone() throws Exception {
        knownPosition(48.85, 2.35, "1 Rue de Test");
        AddCustomLocationDialog form = Robolectric.buildActivity(AddCustomLocationDialog.class).setup().get();
        form.btnloadloc.performClick();
        // The progress is cancelled before the service runs. The answer that follows must be
        // ignored, and the location listener must still be removed.
        form.progress.cancel();
        runStartedService(form.progress);
        assertEquals("", text(form, R.id.hn_editext_address));
        assertEquals("", text(form, R.id.hn_editext_latitude));
        assertTrue("location updates still running", locations.getLocationUpdateListeners().isEmpty());

        // The next lookup is answered again.
        form.btnloadloc.performClick();
        runStartedService(form.progress);
        assertEquals("1 Rue de Test", text(form, R.id.hn_editext_address));
    }

    /** Sets the GPS fix and the geocoder's address lines for it (none: no address). */
    private void knownPosition(double latitude, double longitude, String... lines) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both timestamps are set to now, so the fix carries current times and not zero.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With no lines the geocoder's places stay as they were, which in these tests is the empty
        // list from the @Before method.
        if (lines.length > 0) {
            Address address = new Address(Locale.getDefault());
            for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
            KnownPlaceGeocoder.places = Collections.singletonList(address);
        }
    }

    /**
     * Runs the FetchAddressIntentService the screen started. onHandleIntent is called on the main
     * thread: Robolectric's ShadowResultReceiver delivers send() at once on the calling thread
     * instead of through the receiver's Handler, which on a device is the main thread's.
     */
    private void runStartedService(ProgressDialog progress) throws Exception {
        // Each call takes one started intent from the queue, so every lookup needs its own click
        // before it can be run.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        // create() runs the service's onCreate before its work is invoked.
        FetchAddressIntentService service = Robolectric.buildService(FetchAddressIntentService.class, started).create().get();
        // getDeclaredMethod with setAccessible reaches the method whatever its access. Calling it
        // directly runs the work on this thread instead of a worker thread.
        Method onHandleIntent = FetchAddressIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, started);
        // Runs anything the receiver posted, so the progress state checked next is final.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the receiver did not close the progress", progress.isShowing());
    }

    private AddCustomLocationDialog openForm(LocationPickerDialog picker) {
        picker.findViewById(R.id.hnlibs_btnAddMoreLocation).performClick();
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // The picker must start the form for a result with request code 295.
        assertEquals(295, started.requestCode);
        // The form is built from the picker's own intent, so it sees whatever extras the picker
        // put there.
        return Robolectric.buildActivity(AddCustomLocationDialog.class, started.intent).setup().get();
    }

    /** Fills the form (null leaves a field as it is), saves, and hands the result to the picker. */
    private void save(LocationPickerDialog picker, AddCustomLocationDialog form, String label,
                      String address, String latitude, String longitude) {
        // The two arrays are parallel: values[i] goes into the field with ids[i].
        String[] values = {label, address, latitude, longitude};
        int[] ids = {R.id.hn_editext_label, R.id.hn_editext_address, R.id.hn_editext_latitude, R.id.hn_editext_longitude};
        for (int i = 0; i < ids.length; i++)
            if (values[i] != null) ((EditText) form.findViewById(ids[i])).setText(values[i]);
        form.findViewById(R.id.hn_btn_save_location).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        // Passes the form's result intent to the picker as RESULT_OK, the way the framework would
        // on return.
        shadowOf(picker).receiveResult(new Intent(picker, AddCustomLocationDialog.class), Activity.RESULT_OK,
                shadowOf(form).getResultIntent());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(LocationPickerDialog picker) {
        return Rows.laidOut(picker.findViewById(R.id.hn_recyleview_listsave_location));
    }

    private static List<String> labels(LocationPickerDialog picker) {
        RecyclerView list = list(picker);
        List<String> labels = new ArrayList<>();
        // Reads the child views, so only rows that are laid out are counted.
        for (int i = 0; i < list.getChildCount(); i++)
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewLabel)).getText().toString());
        return labels;
    }

    private static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper offers no public getter for its callback, so the field is read
                // by reflection.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        // Reached only when none of the list's item decorations is an ItemTouchHelper.
        throw new AssertionError("the picker registered no ItemTouchHelper on its list");
    }

    /**
     * Depth-first search of the view tree for a TextView whose text matches exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
