package miveren.hlibs.android.display;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Pinch and pan on a 100x50 picture fitted into a 400x400 view (400x200, 100 px above and below). */
@RunWith(RobolectricTestRunner.class)
public class ZoomableImageViewTest {
    /**
     * Built on the application context alone; an activity is not needed to measure, lay out or
     * touch the view.
     */
    private final ZoomableImageView zoom = new ZoomableImageView(RuntimeEnvironment.getApplication());
    private long t;

    /** One event with a finger at each x, all at y=200. */
    private void touch(int action, float... xs) {
        PointerProperties[] props = new PointerProperties[xs.length];
        PointerCoords[] coords = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Every event is 10 ms after the one before it, so event times always increase within a
        // gesture.
        t += 10;
        // Each event passes its own time as the down time as well. The trailing arguments are zero
        // meta and button state, x/y precision 1, and zero device, edge flags, source and flags.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void begin() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap with the last gesture
        t = SystemClock.uptimeMillis();
    }

    private void drag(float from, float to) {
        begin();
        touch(ACTION_DOWN, from);
        // Five moves in equal steps. For example, 200 to 100 moves in 20 px steps and ends exactly
        // on the target.
        for (int i = 1; i <= 5; i++) touch(ACTION_MOVE, from + (to - from) * i / 5);
        touch(ACTION_UP, to);
    }

    /** One finger rests at x=100; the other lands at 260, jumps to 300 (the pinch starts) and moves to 480: x1.9. */
    private void pinchOut() {
        begin();
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(ACTION_DOWN, 100);
        touch(ACTION_POINTER_DOWN | second, 100, 260);
        // The second finger goes from 300 to 480 in 18 px steps. The span to the resting finger
        // grows from 200 to 380, and 380 / 200 = 1.9.
        for (int i = 0; i <= 10; i++) touch(ACTION_MOVE, 100, 300 + 18 * i);
        touch(ACTION_POINTER_UP | second, 100, 480);
        touch(ACTION_UP, 100);
    }

    private float matrix(int i) {
        // The nine values are row-major: 0 is the x scale, 2 the x translation and 5 the y
        // translation.
        float[] v = new float[9];
        zoom.getImageMatrix().getValues(v);
        return v[i];
    }

    @Test
    public void pinchZoomsAndDragPansWithinThePicture() {
        zoom.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        int exactly = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        zoom.measure(exactly, exactly);
        zoom.layout(0, 0, 400, 400);
        int[] clicks = {0};
        zoom.setOnClickListener(v -> clicks[0]++);
        // Fitting 100x50 into 400: scale 400 / 100 = 4, height 50 * 4 = 200, top (400 - 200) / 2 =
        // 100.
        assertEquals(4, matrix(0), 0.001);
        assertEquals(100, matrix(5), 0.001);

        drag(200, 100); // not zoomed: nothing to pan
        assertEquals(0, matrix(2), 0.001);
        drag(200, 201); // a tap
        assertEquals(1, clicks[0]);

        pinchOut();
        assertEquals(1.9, zoom.saveScale, 0.01);
        assertEquals(7.6, matrix(0), 0.05); // 760x380, centred on the view
        // (400 - 760) / 2 = -180 across and (400 - 380) / 2 = 10 down.
        assertEquals(-180, matrix(2), 1);
        assertEquals(10, matrix(5), 1);
        drag(200, 100);
        // A 100 px drag to the left moves the picture from -180 to -280.
        assertEquals(-280, matrix(2), 1);
        drag(200, -300); // stops at the picture's right edge
        // The furthest left is 400 - 760 = -360, however far the finger goes.
        assertEquals(-360, matrix(2), 1);
        assertEquals(10, matrix(5), 1); // shorter than the view: no vertical pan

        pinchOut();
        // A second x1.9 would give 1.9 * 1.9 = 3.61; it is held at 3.
        assertEquals(3, zoom.saveScale, 0.001); // the most it zooms
    }
}
