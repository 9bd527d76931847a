package miveren.hlibs.android.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

import miveren.hlibs.R;

/**
 * Same flow as AddCustomLocationReceiver, aimed at AddCustomLocationDialog.
 */
public final class AddLocationReceiver extends ResultReceiver {
    public final AddCustomLocationDialog addLocation;

    /**
     * Create a new ResultReceive to receive results.  Your
     * {@link #onReceiveResult} method will be called from the thread running
     * <var>handler</var> if given, or from an arbitrary thread if null.
     */
    public AddLocationReceiver(AddCustomLocationDialog addLocation, Handler handler) {
        super(handler);
        this.addLocation = addLocation;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // Dropping one result after a cancel keeps a stale lookup from overwriting the form.
        if (addLocation.iscancelrequest) {
            addLocation.iscancelrequest = false;
            return;
        }
        String mAddressOutput = resultData.getString("miveren.hnlibs.services.RESULT_DATA_KEY");
        addLocation.tracker.stopUpdate();
        addLocation.progress.dismiss();

        // Coordinates are filled whenever a location exists, even when address resolution fails.
        if (addLocation.mLastLocation != null) {
            ((EditText) addLocation.findViewById(R.id.hn_editext_latitude)).setText(String.valueOf(addLocation.mLastLocation.getLatitude()));
            ((EditText) addLocation.findViewById(R.id.hn_editext_longitude)).setText(String.valueOf(addLocation.mLastLocation.getLongitude()));
        }
        // The literal comes first, so a null result reaches the else branch rather than throwing.
        if ("".equals(mAddressOutput))
            Snackbar.make(addLocation.btnloadloc, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
        else ((EditText) addLocation.findViewById(R.id.hn_editext_address)).setText(mAddressOutput);
    }
}
