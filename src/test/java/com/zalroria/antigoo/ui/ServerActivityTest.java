/*
 * Drives the server list screen started from the launcher intent. It adds addresses through the
 * add dialog and reads back the text of each laid-out row. It then removes a row with a long press
 * and picks one with a tap. Recreating the activity between steps shows the list is stored outside
 * the instance. The final tap must save the choice in ConfigManage, set RESULT_OK and finish the
 * screen.
 */
package com.zalroria.antigoo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.antigoo.ConfigManage;
import com.zalroria.antigoo.R;

import miveren.hlibs.android.Rows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The server list, started from the launcher intent: add, select, delete, kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    /**
     * Two loopback addresses that differ only by port, so they count as separate entries.
     */
    private static final String A = "http://127.0.0.1:8080", B = "http://127.0.0.1:9090";

    @Test
    public void serversAreAddedDeletedSelectedAndKept() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ServerActivity> screen = Robolectric.buildActivity(ServerActivity.class, launch).setup();

        add(screen.get(), A);
        assertEquals(Arrays.asList(A), rows(screen.get()));
        add(screen.get(), B);
        add(screen.get(), A); // an address already saved is replaced, not listed twice
        assertEquals(Arrays.asList(A, B), rows(screen.get()));

        // The list must survive the activity being destroyed and rebuilt.
        screen.recreate();
        assertEquals(Arrays.asList(A, B), rows(screen.get()));
        // A long press removes the row at once; no confirmation step is answered before the check.
        row(screen.get(), 0).performLongClick();
        assertEquals(Arrays.asList(B), rows(screen.get()));
        screen.recreate();
        assertEquals(Arrays.asList(B), rows(screen.get()));

        // A plain tap selects the server and closes the screen with a result.
        row(screen.get(), 0).performClick();
        assertEquals(B, new ConfigManage(app).getSelectServer());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(screen.get().isFinishing());
    }

    /** Taps add, types the address into InputDialog.Input's field and presses OK. */
    private static void add(Activity screen, String address) {
        screen.findViewById(R.id.iconAdd).performClick();
        // Idling the main looper lets the dialog opened by the tap be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(miveren.hlibs.R.id.editText)).setText(address);
        // The looper is idled again after OK so any work the click posted runs before the dialog
        // and list are checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static RecyclerView list(Activity screen) {
        // Rows.laidOut idles the looper and lays the list out, so its rows exist as child views to
        // read.
        return Rows.laidOut(screen.findViewById(R.id.recyclerView));
    }

    private static View row(Activity screen, int index) {
        return list(screen).getChildAt(index);
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> texts = new ArrayList<>();
        // Only rows currently on screen are children, which covers the short lists used here.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        return texts;
    }
}
