/*
 * Serves a caller-owned list of fragments to a ViewPager by position, with only the current page's
 * fragment brought to the resumed state.
 */
package miveren.hlibs.android.display;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class LazyViewPagerAdaptor extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments;

    public LazyViewPagerAdaptor(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The list is stored as given, and getCount and getItem read it directly.
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        return fragments.get(position);
    }
}
