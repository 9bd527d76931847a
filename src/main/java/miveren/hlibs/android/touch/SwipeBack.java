/*
 * Turns a rightward fling that starts near a view's left edge into a back action. Touches go to a
 * GestureDetector whose SwipeBackGestureListener runs the swipeBack runnable, and the Activity
 * constructor makes that runnable finish the activity.
 */
package miveren.hlibs.android.touch;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeBack implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    Runnable swipeBack;

    public SwipeBack(Context ctx, Runnable swipeBackCallback) {
        gestureDetector = new GestureDetector(ctx, new SwipeBackGestureListener(this));
        swipeBack = swipeBackCallback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The listener's onDown returns true, so the detector claims the gesture and later events
        // keep arriving.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public SwipeBack(Activity activity) {
        gestureDetector = new GestureDetector(activity, new SwipeBackGestureListener(this));
        swipeBack = () -> {
            activity.finish();
        };
    }
}
