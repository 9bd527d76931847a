/*
 * Drives the two RecyclerView adapters through list and swipe helpers shared from SwipeTouchTest.
 * SwipeableAdaptor removes a swiped row and hands it to its callback at once, or with undo on
 * keeps it pending until a delay passes or cancelRemove keeps it. LazyCardViewAdapter binds each
 * row with its position and item and shows changes to its public mDataset once notified.
 */
package miveren.hlibs.android.list;

import static miveren.hlibs.android.touch.SwipeTouchTest.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    @Test
    public void swipeableAdaptorRemovesOrWaitsForUndo() {
        RecyclerView rv = shownList();
        List<String> removed = new ArrayList<>();
        SwipeableAdaptor<String> adapter = new SwipeableAdaptor<>(rv.getContext(), new ArrayList<>(Arrays.asList("a", "b", "c")),
                android.R.layout.simple_list_item_1, (holder, item) -> ((TextView) holder.itemView).setText(item), removed::add);
        adapter.setSwipeable(rv);

        swipe(rv, 0, -1, null);
        assertEquals(Arrays.asList("b", "c"), shown(rv));
        adapter.setUndoOn(true);
        swipe(rv, 0, -1, null);
        swipe(rv, 1, -1, null);
        // With undo on both swiped rows stay pending and the callback has run for neither.
        assertEquals(Arrays.asList("a"), removed); // both wait
        assertTrue(adapter.isPendingRemoval(1));
        // Cancelling row 1 keeps "c" only; "b" stays pending and is removed and reported once
        // settle lets the delay run, within 3000 ms.
        adapter.cancelRemove(1);
        settle(3000);
        assertEquals(Arrays.asList("a", "b"), removed);
        assertEquals(Arrays.asList("c"), shown(rv));

        // Cancelling by item instead of position: "c" never reaches the removed callback.
        undoThenSwipeAgain(rv, () -> adapter.cancelRemove("c"));
        assertEquals(Arrays.asList("a", "b"), removed);
    }

    @Test
    public void lazyCardViewAdapterBindsEachRowAndFollowsItsData() {
        RecyclerView rv = shownList();
        LazyCardViewAdapter<String> adapter = new LazyCardViewAdapter<>(android.R.layout.simple_list_item_1,
                (view, position, item) -> ((TextView) view).setText(position + ":" + item));
        rv.setAdapter(adapter);
        assertEquals(0, shown(rv).size());
        // mDataset is changed directly, so rows appear only after notifyDataSetChanged; the binder
        // gets the position, giving "0:x".
        adapter.mDataset.addAll(Arrays.asList("x", "y"));
        adapter.notifyDataSetChanged();
        assertEquals(Arrays.asList("0:x", "1:y"), shown(rv));
    }
}
