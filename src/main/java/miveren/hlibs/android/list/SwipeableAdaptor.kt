/*
 * RecyclerView adapter that inflates one layout per row and removes rows on swipe. With isUndoOn
 * false, a swipe removes the row at once. With it true, the item joins itemsPendingRemoval and is
 * redrawn, and a runnable posted on handler removes it after PENDING_REMOVAL_TIMEOUT unless
 * cancelRemove withdraws it first. setSwipeable attaches the adapter and wires swipes in. Pending
 * state is keyed by item value, so equal items share one entry.
 */
package miveren.hlibs.android.list

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import miveren.hlibs.android.touch.ItemTouch
import miveren.hlibs.java.A
import miveren.hlibs.java.A1
import miveren.hlibs.java.A2

class SwipeableAdaptor<T> : RecyclerView.Adapter<SwipeableAdaptor.ViewHolder> {

    /**
     * Read on every swipe and every removal. Items already pending keep their posted runnables if
     * it is switched later.
     */
    var isUndoOn = false
    private val context: Context
    /**
     * Bind code can call isPendingRemoval, which checks this list by value, to draw a row's undo
     * state.
     */
    var itemsPendingRemoval: MutableList<T> = ArrayList()
    @JvmField
    var data: MutableList<T>
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so
     * delayed removals run on that thread.
     */
    private val handler: Handler = Handler() // hanlder for running delayed runnables
    var pendingRunnables: HashMap<T, Runnable> = HashMap() // map of items to pending runnables
    private val layout: Int
    private var onCreateItem: A1<ViewHolder, T>? = null
    private var onSwipLeft: A<T>? = null
    private var onBindViewHolder: A2<ViewHolder, MutableList<T>, Int>? = null
    private var onItemRemove: A<T>? = null

    /**
     * Bind form: onBindViewHolder receives the holder, the whole list and the position, and
     * onItemRemove is called before an item leaves data.
     */
    constructor(context: Context, data: MutableList<T>, layout: Int, onBindViewHolder: A2<ViewHolder, MutableList<T>, Int>?, onItemRemove: A<T>?) {
        this.context = context
        this.data = data
        this.layout = layout
        this.onBindViewHolder = onBindViewHolder
        this.onItemRemove = onItemRemove
    }

    /**
     * Starts with an empty ArrayList. Because onCreateItem's type selects that overload, this
     * delegates to the constructor below.
     */
    constructor(context: Context, layout: Int, onCreateItem: A1<ViewHolder, T>?, onItemRemove: A<T>?) : this(context, ArrayList<T>(), layout, onCreateItem, onItemRemove)

    /**
     * Item form: the removal callback is stored as onSwipLeft, which remove invokes with the item
     * in place of onItemRemove.
     */
    constructor(context: Context, data: MutableList<T>, layout: Int, onCreateItem: A1<ViewHolder, T>?, onItemRemove: A<T>?) {
        this.context = context
        this.data = data
        this.layout = layout
        this.onCreateItem = onCreateItem
        this.onSwipLeft = onItemRemove
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (data.size < position) return
        // Each constructor sets only one of these two callbacks, so one call runs per bind.
        onBindViewHolder?.a(holder, data, position)
        onCreateItem?.a(holder, data[position])
    }

    fun isPendingRemoval(position: Int): Boolean {
        val item = data[position]
        return itemsPendingRemoval.contains(item)
    }

    fun cancelRemove(item: T) {
        itemsPendingRemoval.remove(item)
        pendingRunnables.remove(item)?.let { handler.removeCallbacks(it) }
    }

    class ViewHolder(v: View?) : RecyclerView.ViewHolder(v!!) {
    }

    fun pendingRemoval(position: Int, holder: ViewHolder?, direction: Int?) {
        if (!isUndoOn) {
            remove(position)
            return
        }
        // A repeat swipe on an item that is already pending does nothing, so at most one runnable
        // is posted per item.
        val item = data[position]
        if (!itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.add(item)
            notifyItemChanged(position)
            // The runnable looks the index up when it fires, because rows above may have gone
            // meanwhile. For example, if an item is pending at 5 and row 2 is removed, the
            // runnable removes index 4.
            val pendingRemovalRunnable = Runnable { remove(data.indexOf(item)) }
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT)
            pendingRunnables.put(item, pendingRemovalRunnable)
        }
    }

    /**
     * Removes the row only if its item is pending or undo is off; with undo on, an unmarked item
     * is left in place. Callbacks run before removeAt, so they still see the item in data.
     */
    fun remove(position: Int) {
        val item = data[position]
        val undoDisabled = !isUndoOn
        if (itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.remove(item)
        } else {
            if (!undoDisabled) return
        }
        if (data.contains(item)) {
            onItemRemove?.a(item)
            onSwipLeft?.a(data[position])
            if (data.size > position) {
                data.removeAt(position)
            }
            // A delayed removal still posted for the item is withdrawn, since it has left the list.
            pendingRunnables.remove(item)?.let { handler.removeCallbacks(it) }
            // Notifying after data shrinks keeps getItemCount consistent with the removal
            // animation.
            notifyItemRemoved(position)
        }
    }

    /**
     * Sets this adapter and registers touch handling through ItemTouch. The first lambda returns 0
     * for a row already pending while undo is on and 1 otherwise. The second lambda sends each
     * swipe to pendingRemoval.
     */
    fun setSwipeable(recyclerView: RecyclerView) {
        recyclerView.adapter = this
        ItemTouch.registerTouch(recyclerView, context, { view: RecyclerView, viewHolder: RecyclerView.ViewHolder ->
            val swipedPosition = viewHolder.adapterPosition
            if (isUndoOn && isPendingRemoval(swipedPosition)) {
                0
            } else {
                1
            }
        }, { viewHolder: RecyclerView.ViewHolder, direction: Int ->
            pendingRemoval(viewHolder.adapterPosition, viewHolder as ViewHolder, direction)
        })
    }

    /**
     * index must be non-null. The item at that position is cancelled by value.
     */
    fun cancelRemove(index: Int?) {
        cancelRemove(data[index!!])
    }

    companion object {
        /**
         * Three seconds, in milliseconds, between a swipe and the delayed removal when undo is on.
         */
        private const val PENDING_REMOVAL_TIMEOUT: Long = 3000
    }
}
