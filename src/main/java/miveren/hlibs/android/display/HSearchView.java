/*
 * A search view that remembers the menu item hosting it, so callers can expand or collapse that
 * action view and attach expand listeners to it. Create takes the view from an item's action view
 * and binds the item to it. Until an item is set, both listener setters do nothing.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import miveren.hlibs.java.A;
import miveren.hlibs.java.F1;

public class HSearchView extends SearchView {
    private MenuItem item;

    public HSearchView(Context context) {
        super(context);
    }

    public HSearchView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public HSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void collapse() {
        MenuItemCompat.collapseActionView(item);
    }

    public void expand() {
        MenuItemCompat.expandActionView(item);
    }

    /**
     * The item's action view must be this type, or the cast throws; a null action view throws at
     * setMenuItem instead.
     */
    public static HSearchView Create(MenuItem item) {
        HSearchView rt = (HSearchView) MenuItemCompat.getActionView(item);
        rt.setMenuItem(item);
        return rt;
    }

    public void onExpand(A<Boolean> callback) {
        if (item != null) MenuItemCompat.setOnActionExpandListener(item, new ActionExpandCallback(callback));
    }

    /**
     * An item keeps a single expand listener, so this replaces one set by onExpand, and the
     * reverse also holds.
     */
    public void onStatusChange(F1<Boolean,Boolean> func) {
        if (item != null) MenuItemCompat.setOnActionExpandListener(item,new ActionExpandFunction(func));
    }

    public void setMenuItem(MenuItem item) {
        this.item = item;
    }
}
