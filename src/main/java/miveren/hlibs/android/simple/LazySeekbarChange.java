/*
 * Reports a seek bar's progress only when the user lets go: progress changes are just stored, and
 * when tracking stops the callback gets the last stored value, with its boolean argument always
 * false.
 */
package miveren.hlibs.android.simple;

import android.widget.SeekBar;

import miveren.hlibs.java.A2;

public class LazySeekbarChange implements SeekBar.OnSeekBarChangeListener {
    private A2<SeekBar, Integer, Boolean> callback;
    private int progress;

    public LazySeekbarChange(A2<SeekBar, Integer, Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (callback != null) callback.a(seekBar, progress, false);
    }
}
