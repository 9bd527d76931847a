/*
 * Forwards a menu item's action-view expand and collapse events, as true or false, to the held
 * function's f; its Boolean result decides whether the change is allowed.
 */
package miveren.hlibs.android.display;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import miveren.hlibs.java.F1;

public final class ActionExpandFunction implements MenuItemCompat.OnActionExpandListener {
    public final F1 func;

    public ActionExpandFunction(F1 func) {
        this.func = func;
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        if (this.func != null) {
            return (Boolean) this.func.f(false);
        }
        // With no function set, collapse is refused, and the expand method below does the same.
        return false;
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem menuItem) {
        if (this.func != null) {
            return (Boolean) this.func.f(true);
        }
        return false;
    }

}
