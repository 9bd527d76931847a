package miveren.hlibs.android.display;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed fragment list; only the current fragment is resumed.
 */
public class LazyViewPagerAdaptor extends FragmentStatePagerAdapter {

    private final List<Fragment> classes;

    public LazyViewPagerAdaptor(FragmentManager fragmentManager, List<Fragment> classes2) {
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.classes = classes2;
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {

        // Returns the same instance each time, so the state adapter reuses these fragments instead
        // of creating new ones.
        return classes.get(position);
    }
}
