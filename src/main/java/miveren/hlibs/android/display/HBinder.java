package miveren.hlibs.android.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import miveren.hlibs.android.simple.LazyPageChange;

/**
 * Keeps a ViewPager and a BottomNavigationView in step, optionally remembering the page in
 * preferences.
 */
public class HBinder {

    /**
     * bind view pager with bottom navigation view
     *
     * @param pref              - saver of current item index
     * @param bottomNaviagation - navigator with item in xml
     * @param viewPager         - view pager object
     * @param itemids           - item ids in menu file
     */
    public static void BindViewPagerWithBottomNavigationView(SharedPreferences pref, BottomNavigationView bottomNaviagation, ViewPager viewPager, int[] itemids) {
        if (pref != null) {
            // A saved index past the end is clamped to the last item; negative saved values are
            // not checked.
            var ind = pref.getInt("hn.BindViewPagerWithBottomNavigationView.index", 0);
            if (ind >= itemids.length - 1) {
                ind = itemids.length - 1;
            }
            // A failure selecting the restored item or page is swallowed, leaving the defaults.
            try {
                bottomNaviagation.setSelectedItemId(itemids[ind]);
                viewPager.setCurrentItem(ind);
            } catch (Exception e) {
            }
        }
        bottomNaviagation.setOnNavigationItemSelectedListener(item -> {
            // An id not in itemids leaves ind equal to itemids.length, which is then passed to the
            // pager as is.
            var ind = 0;
            for (; ind < itemids.length; ++ind) {
                if (itemids[ind] == item.getItemId()) {
                    break;
                }
            }
            viewPager.setCurrentItem(ind);
            if (pref != null) {
                pref.edit().putInt("hn.BindViewPagerWithBottomNavigationView.index", ind).apply();
            }
            return true;
        });
        // The index is saved again here because swipes change the page without going through the
        // navigation listener.
        viewPager.addOnPageChangeListener(new LazyPageChange(ind -> {
            if (pref != null) {
                pref.edit().putInt("hn.BindViewPagerWithBottomNavigationView.index", ind).apply();
            }
            // An index beyond itemids throws and is ignored, so extra pages leave the selection
            // unchanged.
            try {
                bottomNaviagation.setSelectedItemId(itemids[ind]);
            } catch (Exception e) {
            }
        }));
    }

    public static void BindViewPagerWithBottomNavigationView(BottomNavigationView bottomNaviagation, ViewPager viewPager, int[] itemids) {
        BindViewPagerWithBottomNavigationView(null, bottomNaviagation, viewPager, itemids);
    }

    /**
     * Variant where the pager is offset by one page: menu item i maps to page i + 1.
     *
     * @param bottomNaviagation - navigator with item in xml
     * @param viewPager         - view pager object
     * @param itemids           - item ids in menu file
     */
    public static void BindViewPagerWithBottomNavigationView2(BottomNavigationView bottomNaviagation, ViewPager viewPager, int[] itemids) {
        // Page 0 has no menu item; starting on page 1 shows the page for item 0.
        bottomNaviagation.setSelectedItemId(0);
        viewPager.setCurrentItem(1);

        bottomNaviagation.setOnNavigationItemSelectedListener(item -> {
            var ind = 0;
            for (; ind < itemids.length; ++ind) {
                if (itemids[ind] == item.getItemId()) {
                    break;
                }
            }
            viewPager.setCurrentItem(ind + 1);
            return true;
        });
        viewPager.addOnPageChangeListener(new LazyPageChange(ind -> {
            // Page 0 has no matching item, so the selection is left unchanged there.
            if (ind < 1) return;
            try {
                bottomNaviagation.setSelectedItemId(itemids[ind - 1]);
            } catch (Exception e) {
            }
        }));
    }

    /**
     * Uses a grid layout with 4 columns in landscape and a linear layout otherwise.
     */
    public static void RecycleViewRotate(Context context, RecyclerView recyclerView) {
        RecycleViewRotate(context, recyclerView, 4);
    }

    public static void RecycleViewRotate(Context context, RecyclerView recyclerView, int spanCount) {
        if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        }
    }

    /**
     * Reads the same key the binder writes; defaults to 0 when nothing is saved.
     */
    public static int getCurrentSavedPage(SharedPreferences pref) {
        return pref.getInt("hn.BindViewPagerWithBottomNavigationView.index", 0);
    }
}
