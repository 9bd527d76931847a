package miveren.hlibs.android.dialog;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens shown as a dialog: the window is sized like one, 90% of the screen width and
 * as tall as its content.
 */
public class FixedDialog extends AppCompatActivity {

    /**
     * Sized after the subclass onCreate has set its content, because installing the content
     * resets the layout of a floating window.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 90% of the display width: a 1080 px wide screen gives 972 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
