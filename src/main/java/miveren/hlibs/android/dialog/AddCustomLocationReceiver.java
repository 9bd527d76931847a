/*
 * Receives the geocoded address for AddCustomLocationDialog and fills its form. It stops the
 * dialog's location updates and dismisses its progress dialog, copies the dialog's last known
 * latitude and longitude into their fields when a location exists, then writes the address or
 * shows a snackbar when none came back.
 */
package miveren.hlibs.android.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

import miveren.hlibs.R;

public final class AddCustomLocationReceiver extends ResultReceiver {
    public final AddCustomLocationDialog dialog;

    public AddCustomLocationReceiver(AddCustomLocationDialog dialog, Handler handler) {
        super(handler);
        this.dialog = dialog;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        // The flag is consumed here, so only the first result after a cancel request is ignored.
        if (dialog.iscancelrequest) {
            dialog.iscancelrequest = false;
            return;
        }
        // A missing key reads as "", no address.
        String mAddressOutput = resultData.getString("miveren.hnlibs.services.RESULT_DATA_KEY", "");
        dialog.tracker.stopUpdate();
        dialog.progress.dismiss();

        if (dialog.mLastLocation != null) {
            ((EditText) dialog.findViewById(R.id.hn_editext_latitude)).setText(String.valueOf(dialog.mLastLocation.getLatitude()));
            ((EditText) dialog.findViewById(R.id.hn_editext_longitude)).setText(String.valueOf(dialog.mLastLocation.getLongitude()));
        }
        if (mAddressOutput.equals(""))
            Snackbar.make(dialog.btnloadloc, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
        else ((EditText) dialog.findViewById(R.id.hn_editext_address)).setText(mAddressOutput);
    }
}
