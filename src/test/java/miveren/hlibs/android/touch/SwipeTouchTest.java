/*
 * Swipe gestures are driven through Robolectric views and checked by what they leave behind.
 * shownList puts a RecyclerView in a started activity. swipe sends one DOWN, ten MOVEs and an UP
 * across a row, then runs the paused main looper. shown reads the row texts once pending work has
 * run. settle only moves the looper clock forward, so delayed work in the code under test, such as
 * undo timers, runs only when a test idles far enough. The tests cover Swipeable's removal with
 * and without undo, ItemTouch's row and direction filter, and SwipeBack finishing its activity.
 */
package miveren.hlibs.android.touch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Swipeable, ItemTouch and SwipeBack, driven by finger moves on shown views. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTouchTest {
    /**
     * The activity is built and brought to resumed before the list becomes its content, so the
     * list is measured and laid out once the looper runs after an adapter is set.
     */
    public static RecyclerView shownList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(rv);
        return rv;
    }

    /** Lets layout passes and animations run; the undo timer (3 s) is not reached. */
    public static void settle(int ms) {
        // idleFor advances the main looper's clock by ms and runs every task due by then, delayed
        // posts included, so a timer set for 3000 ms fires only after idling that long in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Row texts as shown. */
    public static List<String> shown(RecyclerView rv) {
        // Idling first lets pending removals and their animations finish before the children are
        // read. Each child is cast to TextView, so this only suits rows inflated from a TextView
        // layout.
        settle(500);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) l.add(((TextView) rv.getChildAt(i)).getText().toString());
        return l;
    }

    /** A finger drags row `row` across the list, leftwards (dir -1) or rightwards (+1), and lifts. */
    public static void swipe(RecyclerView rv, int row, int dir, Runnable whileHeld) {
        settle(50);
        View item = rv.getChildAt(row);
        // The finger starts at the vertical middle of the row and travels the full list width.
        // With a list 400 px wide, a leftward swipe starts at x=320 and steps -40 per move, ending
        // at -80. A rightward one starts at 80 and ends at 480.
        float y = item.getTop() + item.getHeight() / 2f, x = rv.getWidth() * (dir < 0 ? 0.8f : 0.2f), step = dir * rv.getWidth() * 0.1f;
        // Every event shares t as its down time, and moves are stamped 10 ms apart, so the gesture
        // has a clear speed.
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        // whileHeld runs after the last move and before the lift, while the row is still displaced
        // by the drag.
        if (whileHeld != null) whileHeld.run();
        // The lift lands where the last move ended, so it adds no further distance.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * step, y, 0));
        settle(500);
    }

    /** Row 0 is swiped, undone, and swiped again after 2 s; then the first timer's 3 s pass. */
    public static void undoThenSwipeAgain(RecyclerView rv, Runnable undo) {
        // With each swipe idling 550 ms, the first swipe lands near 50 ms and the undo near 550
        // ms. The second swipe lands near 2600 ms, and the final idle ends near 4100 ms. By then a
        // 3 s timer from the first swipe is due, but one from the second, due near 5600 ms, is
        // not.
        swipe(rv, 0, -1, null);
        undo.run();
        settle(2000);
        swipe(rv, 0, -1, null); // a new undo window, not what is left of the first
        settle(1000);
    }

    @Test
    public void swipeRemovesOrWaitsForUndo() {
        RecyclerView rv = shownList();
        List<String> removed = new ArrayList<>();
        // The items are copied into a mutable ArrayList, because the adapter removes from it. The
        // binder writes each item into its row's TextView, and removed::add records each item the
        // adapter reports as removed.
        Swipeable<String> adapter = new Swipeable<>(rv.getContext(), new ArrayList<>(Arrays.asList("a", "b", "c")),
                android.R.layout.simple_list_item_1, (holder, data, i) -> ((TextView) holder.itemView).setText(data.get(i)), removed::add);
        adapter.setSwipeable(rv);

        // With undo not yet turned on, the swipe removes "a" at once, as the assertion below
        // checks.
        swipe(rv, 0, -1, null);
        assertEquals(Arrays.asList("a"), removed);
        adapter.setUndoOn(true);
        // With undo on, this swipe marks the first row, now "b", as pending instead of removing
        // it.
        swipe(rv, 0, -1, null);
        swipe(rv, 0, -1, null); // already waiting: no second timer
        // Row 1 is "c", so after this both remaining rows wait for their undo timers.
        swipe(rv, 1, -1, null);
        assertEquals(Arrays.asList(true, true), Arrays.asList(adapter.isPendingRemoval(0), adapter.isPendingRemoval(1)));
        assertEquals(2, adapter.pendingActions.size());
        // Undoing "c" before the timers fire means that when the 3000 ms idle passes, only "b" is
        // reported removed, and "c" is the only row still shown.
        adapter.cancelRemove("c");
        settle(3000);
        assertEquals(Arrays.asList("a", "b"), removed);
        assertEquals(Arrays.asList("c"), shown(rv));

        // The list now holds only "c". This is swiped, undone and swiped again, and the timer from
        // the undone swipe must not remove it.
        undoThenSwipeAgain(rv, () -> adapter.cancelRemove("c"));
        assertEquals(Arrays.asList("a", "b"), removed);
        adapter.setUndoOn(false);
        // Turning undo off makes the next swipe remove "c" at once, while its second timer is
        // still counting.
        swipe(rv, 0, -1, null); // removed at once while its timer waits
        // When that timer comes due, removed must still hold "c" once, so the exact list a, b, c
        // is checked.
        settle(3000);
        assertEquals(Arrays.asList("a", "b", "c"), removed);
    }

    @Test
    public void itemTouchSwipesOnlyAllowedRowsAndDirections() {
        RecyclerView rv = shownList();
        // Swipeable only supplies two rows here, with no binder and no removal callback.
        rv.setAdapter(new Swipeable<>(rv.getContext(), Arrays.asList("a", "b"), android.R.layout.simple_list_item_1, null, null));
        List<Integer> swiped = new ArrayList<>();
        // The helper is made for RIGHT only. The third argument returns 0 for the row at adapter
        // position 0 and 1 for any other row, and this test expects 0 to refuse the swipe. Each
        // accepted swipe adds its direction to swiped.
        ItemTouch touch = new ItemTouch(rv.getContext(), ItemTouchHelper.RIGHT,
                (r, holder) -> holder.getAdapterPosition() == 0 ? 0 : 1, (holder, dir) -> swiped.add(dir));
        // Attaching the helper makes it intercept the list's touch events, so the simulated swipes
        // reach the callbacks.
        new ItemTouchHelper(touch).attachToRecyclerView(rv);

        swipe(rv, 0, 1, null); // refused by the callback
        swipe(rv, 1, -1, null); // not a direction it was made for
        assertTrue(swiped.isEmpty());
        // The frame is the list's size, so drawing the list into it while the finger is down runs
        // the child-drawing step of the swipe.
        Bitmap frame = Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888);
        // Only this rightward swipe of row 1 passes both the per-row check and the allowed
        // direction, so exactly one RIGHT is recorded.
        swipe(rv, 1, 1, () -> rv.draw(new Canvas(frame)));
        assertEquals(Arrays.asList(ItemTouchHelper.RIGHT), swiped);
        assertNotNull(touch.swipeIcon); // drawn behind the moving row
    }

    @Test
    public void swipeBackFinishesOnRightwardFlingFromLeftEdge() {
        // SwipeBack is a touch listener on a plain view. dispatchTouchEvent hands each event to it
        // directly, with no layout needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setOnTouchListener(new SwipeBack(activity));
        fling(view, 300);
        assertFalse(activity.isFinishing()); // starts too far from the edge
        fling(view, 20);
        assertTrue(activity.isFinishing());
    }

    /**
     * Each of the three steps moves 60 px right and 3 px down, 10 ms apart, with the third being
     * the lift. Starting at 20, the finger ends at x=200 and y=209 after 30 ms: a fast, almost
     * flat rightward fling.
     */
    private static void fling(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + 60 * i, 200 + 3 * i, 0));
        }
    }
}
