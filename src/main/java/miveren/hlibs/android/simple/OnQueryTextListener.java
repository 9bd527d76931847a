/*
 * Forwards submitted search queries to a callback and ignores text changes while the user types.
 */
package miveren.hlibs.android.simple;

import androidx.appcompat.widget.SearchView;

import miveren.hlibs.java.A;

public class OnQueryTextListener implements SearchView.OnQueryTextListener {
    public final A queryCallback;

    public OnQueryTextListener(A<String> callback) {
        queryCallback = callback;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (queryCallback != null) queryCallback.a(query);
        // Returning false leaves the search view to run its default submit handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
