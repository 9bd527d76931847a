package miveren.hlibs.android.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeBackGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final SwipeBack swipeBackOwner;

    public SwipeBackGestureListener(SwipeBack owner) {
        super();
        this.swipeBackOwner = owner;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
        if (ev1 != null && ev2 != null) {
            // Only flings starting near the left edge trigger the back action
            if (ev1.getX() >= 100.0F) {
                return true;
            }

            // These are displacements, not velocities; the fling velocity itself is velocityX.
            float deltaY = ev2.getY() - ev1.getY();
            float deltaX = ev2.getX() - ev1.getX();
            // Fires only for mostly horizontal, rightward movement of more than 1 px with a
            // horizontal fling speed above 1.
            if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 1.0F && Math.abs(velocityX) > 1.0F && deltaX > 0.0F) {
                swipeBackOwner.swipeBack.run();
            }
        }

        return true;
    }
}
