package miveren.hlibs.android.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Recycler adapter over mDataset with one item layout; binder fills each row. Callers change
 * mDataset directly and then notify the adapter.
 */
class LazyCardViewAdapter<T>(
    @JvmField var mDataset: MutableList<T>,
    private val layout: Int,
    private val binder: Binder<T>
) : RecyclerView.Adapter<LazyCardViewAdapter.ViewHolder>() {

    /**
     * Starts from an empty ArrayList that callers fill through mDataset.
     */
    constructor(layout: Int, binder: Binder<T>) : this(ArrayList<T>(), layout, binder)

    /**
     * Gets the row view, its position and the item at that position.
     */
    fun interface Binder<T> {
        fun bind(view: View, position: Int, item: T)
    }

    /**
     * Holds only itemView; binder finds the row's views on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * parent supplies the layout params only; RecyclerView attaches the view itself.
         */
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // mDataset must already match what the adapter was last notified of, or position can fall
        // out of range.
        binder.bind(holder.itemView, position, mDataset[position])
    }
}
