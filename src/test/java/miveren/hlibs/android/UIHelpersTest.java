/*
 * Checks that setButtonIconLeft and setEditTextIconLeft put a library drawable in the left
 * compound slot only, with bounds equal to the drawable's intrinsic size.
 */
package miveren.hlibs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIHelpersTest {
    @Test
    public void iconsGoOnTheLeftAtTheirOwnSize() {
        Application app = RuntimeEnvironment.getApplication();
        Button button = new Button(app);
        EditText edit = new EditText(app);
        UIHelpers.setButtonIconLeft(app, button, miveren.hlibs.R.drawable.hnlibs_ic_delete);
        UIHelpers.setEditTextIconLeft(app, edit, miveren.hlibs.R.drawable.hnlibs_ic_add_location);
        for (TextView view : new TextView[]{button, edit}) {
            // getCompoundDrawables returns left, top, right and bottom in that order, so index 0
            // holds the icon and the other three must stay empty.
            Drawable[] d = view.getCompoundDrawables();
            // A drawable's bounds default to empty, so matching the intrinsic size shows the
            // helpers set the bounds explicitly.
            assertEquals(d[0].getIntrinsicWidth(), d[0].getBounds().width());
            assertEquals(d[0].getIntrinsicHeight(), d[0].getBounds().height());
            assertNull(d[1]);
            assertNull(d[2]);
            assertNull(d[3]);
        }
    }
}
