/*
 * Exercises several view helpers on an AppCompatActivity that Robolectric has set up. The field
 * initializers create the activity and a LinearLayout root. shownPager makes that root the content
 * view and adds a 300 by 300 ViewPager, so pagers get a size and can host fragments. idle advances
 * the main looper's clock, which runs posted work and lets time-based checks such as the
 * double-click window pass. Each test builds its own widgets on this shared activity.
 */
package miveren.hlibs.android.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle.State;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import miveren.hlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;

/** HBinder, HSearchView, HSiderBarButton, LazyViewPagerAdaptor, ViewDroid and DoubleClick on a shown screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final LinearLayout root = new LinearLayout(activity);

    private ViewPager shownPager() {
        activity.setContentView(root);
        ViewPager pager = new ViewPager(activity);
        // A fragment-based pager adapter needs its container to have an id, so one is generated.
        pager.setId(View.generateViewId());
        root.addView(pager, 300, 300);
        return pager;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void binderKeepsPagerAndNavigationInStepAndRemembersPage() {
        ViewPager pager = shownPager();
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            // The pager needs no real page views here, only a page count to move between.
            public boolean isViewFromObject(View v, Object o) { return false; }
            public Object instantiateItem(ViewGroup c, int p) { return p; }
            public void destroyItem(ViewGroup c, int p, Object o) { }
        });
        BottomNavigationView nav = new BottomNavigationView(activity);
        // Menu ids are given in page order: ids[i] stands for page i.
        int[] ids = {11, 12, 13};
        for (int id : ids) nav.getMenu().add(0, id, 0, "tab");
        root.addView(nav);
        SharedPreferences pref = activity.getSharedPreferences("nav", 0);
        // Index 7 is past the three pages, and the assertions below expect page 2, the last one,
        // with its item 13 selected.
        pref.edit().putInt("hn.BindViewPagerWithBottomNavigationView.index", 7).apply(); // past the end

        HBinder.BindViewPagerWithBottomNavigationView(pref, nav, pager, ids);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(13, nav.getSelectedItemId());
        // A tap on a nav item moves the pager and saves the new index.
        nav.findViewById(12).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, HBinder.getCurrentSavedPage(pref));
        // Changing the page on the pager alone must update both the selected nav item and the
        // saved index.
        pager.setCurrentItem(0); // as a swipe does
        assertEquals(11, nav.getSelectedItemId());
        assertEquals(0, HBinder.getCurrentSavedPage(pref));
        // Runs any work still posted to the main looper before the test ends.
        idle(100);
    }

    @Test
    public void searchViewReportsExpandAndCollapse() {
        // HSearchView is the action view of a collapsible menu item, so expand and collapse act on
        // that item.
        MenuItem item = new PopupMenu(activity, root).getMenu().add("Search").setActionView(new HSearchView(activity));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        HSearchView search = HSearchView.Create(item);
        List<Boolean> states = new ArrayList<>();
        search.onExpand(states::add);
        search.expand();
        search.collapse();
        // states.add returns true, so "&& false" records the request and then returns false, which
        // refuses the expand.
        search.onStatusChange(expanding -> states.add(expanding) && false); // refuses
        search.expand();
        // The third entry is the refused expand: it is reported, but the item stays collapsed.
        assertEquals(Arrays.asList(true, false, true), states);
        assertFalse(item.isActionViewExpanded());
    }

    @Test
    public void sideBarButtonTakesIconAndTextFromItsLayoutAttributes() {
        HSiderBarButton button = new HSiderBarButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.src, "@drawable/hnlibs_ic_delete").addAttribute(R.attr.text, "@string/help").build());
        assertEquals("Help", ((TextView) button.findViewById(R.id.textView)).getText().toString());
        ImageView icon = button.findViewById(R.id.imageViewIcon);
        assertEquals(R.drawable.hnlibs_ic_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // With neither attribute the button must still construct without failing.
        new HSiderBarButton(activity, Robolectric.buildAttributeSet().build()); // neither attribute: inflates as laid out
    }

    @Test
    public void lazyPagerResumesOnlyTheShownFragment() {
        ViewPager pager = shownPager();
        Fragment first = new Fragment(android.R.layout.simple_list_item_1), second = new Fragment(android.R.layout.simple_list_item_1);
        pager.setAdapter(new LazyViewPagerAdaptor(activity.getSupportFragmentManager(), Arrays.asList(first, second)));
        idle(100);
        // While page 0 is shown, the offscreen fragment is held at STARTED.
        assertEquals(State.STARTED, second.getLifecycle().getCurrentState());
        pager.setCurrentItem(1, false);
        idle(100);
        // After the switch the roles swap: the shown fragment is RESUMED and the other drops back
        // to STARTED.
        assertEquals(State.STARTED, first.getLifecycle().getCurrentState());
        assertEquals(State.RESUMED, second.getLifecycle().getCurrentState());
    }

    @Test
    public void getDrawScalesByHorizontalDpiAndDoubleClickNeedsTwoQuickClicks() {
        // At 320 xdpi, twice the 160 baseline, a 24 dp drawable comes out at 48 pixels tall.
        activity.getResources().getDisplayMetrics().xdpi = 320;
        assertEquals(48, ViewDroid.getDraw(R.drawable.hnlibs_ic_delete, 24, activity).getBounds().height());

        View view = new View(activity);
        int[] runs = {0};
        DoubleClick.registerHandle(view, () -> runs[0]++);
        view.performClick();
        // The 400 ms pause is longer than the double-click window, so the first pair does not
        // count.
        idle(400); // too slow
        view.performClick();
        assertEquals(0, runs[0]);
        // This click follows the previous one with no pause, so the pair runs the handler once.
        view.performClick();
        assertEquals(1, runs[0]);
    }
}
