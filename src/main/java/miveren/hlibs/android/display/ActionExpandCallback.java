/*
 * Forwards a menu item's action-view expand and collapse events, as true or false, to the held
 * callback's a method.
 */
package miveren.hlibs.android.display;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import miveren.hlibs.java.A;

public final class ActionExpandCallback implements MenuItemCompat.OnActionExpandListener {
    public final A callback;

    public ActionExpandCallback(A callback) {
        this.callback = callback;
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        if (this.callback != null) {
            this.callback.a(false);
        }
        // Returning true lets the collapse go ahead, even when no callback is set.
        return true;
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem menuItem) {

        if (this.callback != null) {
            this.callback.a(true);
        }
        return true;
    }
}
