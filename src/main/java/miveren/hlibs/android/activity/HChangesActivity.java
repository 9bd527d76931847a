/*
 * Shows the bundled asset change.txt as plain text in the hchanges layout, titled with the changes
 * string.
 */
package miveren.hlibs.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Assets;

public class HChangesActivity extends HActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hchanges);
        setTitle(R.string.hn_changes);
        TextView txtChanges = findViewById(R.id.htextview_changes);
        // The whole asset is read into one string before it is set.
        txtChanges.setText(Assets.readAssetText(this, "change.txt"));
    }
}
