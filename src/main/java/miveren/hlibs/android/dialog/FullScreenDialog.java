package miveren.hlibs.android.dialog;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the dialog screens that fill the whole screen, even under a dialog theme.
 */
public class FullScreenDialog extends AppCompatActivity {

    /**
     * Sized after the subclass onCreate has set its content, because installing the content
     * resets the layout of a floating window.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // MATCH_PARENT both ways overrides the narrower window a dialog theme would give.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
