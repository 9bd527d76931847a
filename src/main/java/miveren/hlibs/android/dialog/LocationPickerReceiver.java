/*
 * Receives the address resolved for LocationPickerDialog and ends the lookup. It stops the tracker
 * and dismisses the progress dialog, then either returns the address as RESULT_OK and closes the
 * picker, or shows a snackbar and leaves the picker open when the address is empty or missing. A
 * set cancel flag makes it skip one result and clear the flag.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.android.material.snackbar.Snackbar;

import miveren.hlibs.R;

public final class LocationPickerReceiver extends ResultReceiver {
    public final LocationPickerDialog dialog;

    public LocationPickerReceiver(LocationPickerDialog dialog, Handler handler) {
        super(handler);
        this.dialog = dialog;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        if (dialog.iscancelrequest) {
            dialog.iscancelrequest = false;
            return;
        }
        String address = resultData.getString("miveren.hnlibs.services.RESULT_DATA_KEY", "");
        dialog.tracker.stopUpdate();
        dialog.progress.dismiss();
        if (address.equals(""))
            Snackbar.make(dialog.buttonUpdateLoc, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
        else {
            Intent data = new Intent();
            // Only the address is returned; no label, latitude or longitude extras are set, unlike
            // for a saved entry.
            data.putExtra("address", address);
            dialog.setResult(Activity.RESULT_OK, data);
            dialog.finish();
        }
    }
}
