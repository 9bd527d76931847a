package miveren.hlibs.android.simple;

import androidx.viewpager.widget.ViewPager;

import miveren.hlibs.java.A;

/**
 * Reports only the newly selected page index; scrolling and scroll state are ignored.
 */
public class LazyPageChange implements ViewPager.OnPageChangeListener {
    /**
     * May be null; page changes are then ignored.
     */
    private A<Integer> callback;

    public LazyPageChange(A<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageSelected(int position) {
        // position is the index of the newly selected page, from 0.
        if (callback != null) callback.a(position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {}
}
