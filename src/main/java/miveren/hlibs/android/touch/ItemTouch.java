/*
 * Adds swipe-only item handling to a RecyclerView. registerTouch wraps an instance in an
 * ItemTouchHelper and attaches it to the list, and each swipe is reported to a callback with the
 * holder and direction. Dragging is turned off. A per-item callback can switch swiping off for
 * single rows. While a row is drawn during a swipe, a delete icon is painted at its right edge
 * before the default drawing moves the row. The icon is loaded on first draw, and the flag s marks
 * that it has been loaded.
 */
package miveren.hlibs.android.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.java.A1;
import miveren.hlibs.java.F2;

public class ItemTouch extends ItemTouchHelper.SimpleCallback {
    private final Context ctx;
    private final int swipeDirs;
    private F2<Integer, RecyclerView, RecyclerView.ViewHolder> onswipeDirs;
    private A1<RecyclerView.ViewHolder, Integer> onswipeed;

    public Drawable swipeIcon;
    public boolean s = false;

    private void init() {
        swipeIcon = ContextCompat.getDrawable(ctx, R.drawable.hnlibs_ic_delete);
        s = true;
    }

    public ItemTouch(Context ctx, int swipeDirs, F2<Integer, RecyclerView, RecyclerView.ViewHolder> onswipeDirs, A1<RecyclerView.ViewHolder, Integer> onswipeed) {
        // Drag directions are 0, so no drag is started; swipeDirs is the default set of swipe
        // directions.
        super(0, swipeDirs);
        this.ctx = ctx;
        this.swipeDirs = swipeDirs;
        this.onswipeDirs = onswipeDirs;
        this.onswipeed = onswipeed;
    }

    public static void registerTouch(RecyclerView recyclerView, Context ctx, int swipeDirs, F2<Integer, RecyclerView, RecyclerView.ViewHolder> onswipeDirs, A1<RecyclerView.ViewHolder, Integer> onswipeed) {
        new ItemTouchHelper(new ItemTouch(ctx, swipeDirs, onswipeDirs, onswipeed)).attachToRecyclerView(recyclerView);
    }

    public static void registerTouch(RecyclerView recyclerView, Context ctx, F2<Integer, RecyclerView, RecyclerView.ViewHolder> onswipeDirs, A1<RecyclerView.ViewHolder, Integer> onswipeed) {
        // Left is the only swipe direction in this overload.
        registerTouch(recyclerView, ctx, ItemTouchHelper.LEFT, onswipeDirs, onswipeed);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The callback can only veto swiping. A result of 0 disables it for this holder, while any
        // other value, such as 1, still yields the constructor's directions from super rather than
        // the returned value.
        if (onswipeDirs != null) {
            int dirs = onswipeDirs.f(recyclerView, viewHolder);
            if (dirs == 0) return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        if (onswipeed != null)
            onswipeed.a(holder, direction);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Rows no longer in the adapter get no icon and no default drawing.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        if (!s) init();

        int itemHeight = itemView.getBottom() - itemView.getTop();

        int intrinsicWidth = swipeIcon.getIntrinsicWidth();
        int intrinsicHeight = swipeIcon.getIntrinsicWidth();

        // The icon sits 10 px from the row's right edge and is centred vertically. For example, a
        // 200 px tall row at top 0 with a 48 px icon gives top 76 and bottom 124.
        int xMarkLeft = itemView.getRight() - 10 - intrinsicWidth;
        int xMarkRight = itemView.getRight() - 10;
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;

        swipeIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

        swipeIcon.draw(c);

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
