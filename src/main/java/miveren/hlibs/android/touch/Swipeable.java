/*
 * Adapts a list to a RecyclerView whose rows are removed by swiping, optionally with an undo
 * delay. setSwipeable attaches the adapter and an ItemTouch helper. A swipe calls pendingRemoval,
 * which either removes the item at once or, with undo on, marks it pending and posts a removal
 * that fires after three seconds. pendingRemovals and pendingActions, both keyed by the item
 * itself, hold that state until remove or cancelRemove clears it. Rows are inflated from one
 * layout and bound through the caller's callback.
 */
package miveren.hlibs.android.touch;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.java.A;
import miveren.hlibs.java.A2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Swipeable<T> extends RecyclerView.Adapter<Swipeable.ViewHolder> {
    public List<T> data;
    public boolean undoEnabled;
    /**
     * Items are matched with equals, so equal items in data share one pending mark.
     */
    public final ArrayList pendingRemovals = new ArrayList();
    private static final long PENDING_REMOVAL_TIMEOUT = 3000L;
    /**
     * The no-argument Handler uses the creating thread's looper, so the delayed removals run on
     * that thread.
     */
    private Handler handler = new Handler();
    public final HashMap pendingActions = new HashMap();
    private Context ctx;
    private int layout;
    private A2<Swipeable.ViewHolder, List<T>, Integer> onBindViewHolder;
    private A<T> onItemRemove;

    /**
     * Drops the pending mark and withdraws the delayed removal, so a later swipe gets a full undo
     * window.
     */
    public void cancelRemove(Integer index) {
        cancelRemove(data.get(index));
    }

    public void cancelRemove(T item) {
        pendingRemovals.remove(item);
        handler.removeCallbacks((Runnable) pendingActions.remove(item));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isPendingRemoval(int position) {
        T item = data.get(position);
        return pendingRemovals.contains(item);
    }

    public boolean isUndoOn() {
        return undoEnabled;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(Swipeable.ViewHolder holder, int index) {
        if (this.onBindViewHolder != null)
            this.onBindViewHolder.a(holder, data, index);
    }

    @Override
    public Swipeable.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);

        return new Swipeable.ViewHolder(view);
    }

    public void pendingRemoval(final int position, Swipeable.ViewHolder holder, Integer direction) {
        if (!undoEnabled) {
            remove(position);
        } else {
            final T item = data.get(position);
            if (!pendingRemovals.contains(item)) {
                pendingRemovals.add(item);
                // Rebinding lets the bind callback show the pending state, which it can read
                // through isPendingRemoval.
                notifyItemChanged(position);

                Runnable pendingRemovalRunnable = () -> {
                    // The index is looked up when the timer fires, because earlier removals may
                    // have shifted the item's position.
                    remove(data.indexOf(item));
                };
                handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
                pendingActions.put(item, pendingRemovalRunnable);
            }
        }
    }

    public void remove(int index) {
        T item = data.get(index);
        boolean undoDisabled = !undoEnabled;
        // With undo on, only items marked pending are removed, and an unmarked item returns here
        // untouched. With undo off, any index is removed.
        if (pendingRemovals.contains(item)) pendingRemovals.remove(item);
        else if (!undoDisabled) {
            return;
        }
        if (data.contains(item)) {
            data.remove(index);
            // Its delayed removal, if any, is withdrawn, since the item has left the list.
            handler.removeCallbacks((Runnable) pendingActions.remove(item));
            notifyItemRemoved(index);
            // The removal callback runs after the adapter is notified and gets the removed item,
            // not its old index.
            if (this.onItemRemove != null) this.onItemRemove.a(item);
        }
    }

    public Swipeable(Context ctx, List<T> data, int layoutId,A2<Swipeable.ViewHolder, List<T>, Integer> onBindViewHolder, A<T> onItemRemove) {
        this.ctx = ctx;
        this.data = data;
        this.layout = layoutId;
        this.onBindViewHolder = onBindViewHolder;
        this.onItemRemove = onItemRemove;
    }

    public void setSwipeable(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
        // The swipe directions are left to ItemTouch's default, which is left only.
        ItemTouch.registerTouch(recyclerView, ctx, ((r, viewHolder) -> {
            int position = viewHolder.getAdapterPosition();
            // Items waiting for removal cannot be swiped again
            if (isUndoOn() && isPendingRemoval(position)) {
                // A result of 0 vetoes the swipe in ItemTouch. A result of 1 only means allowed;
                // the actual direction still comes from the default.
                return 0;
            } else {
                return 1;
            }
        }), ((viewHolder, direction) -> {
            // The position is read when the swipe completes, which is the row's current place in
            // data.
            pendingRemoval(viewHolder.getAdapterPosition(), (Swipeable.ViewHolder) viewHolder, direction);
        }));
    }

    public void setUndoOn(boolean undoOn) {
        undoEnabled = undoOn;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
