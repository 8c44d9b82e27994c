/*
 * Binds collections to grid cells showing the title and header image, with a placeholder when
 * there is no image, and hands each tap to the listener as a position that getItem maps back to
 * the collection. The decoration assumes two columns and spaces cells by their layout position.
 */
package at.fenvaria.eventbert.util.collection

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Collection
import com.bumptech.glide.Glide

/**
 * Grid cells of collections (title and header image); taps go to the click listener.
 */
class CollectionListAdapter(
    var collectionList: ArrayList<Collection>,
    val context: Context
) : RecyclerView.Adapter<CollectionListAdapter.CollectionListViewHolder>() {

    var clickListener: CollectionListItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionListViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.collection_list_cell, parent, false)
        return CollectionListViewHolder(view)
    }

    override fun getItemCount(): Int = collectionList.size

    /**
     * The collection header's id serves as the row id.
     */
    override fun getItemId(position: Int): Long = collectionList[position].collectionHeader.id

    fun getItem(pos: Int): Collection = collectionList[pos]

    override fun onBindViewHolder(holder: CollectionListViewHolder, position: Int) {
        val header = collectionList[position].collectionHeader
        holder.cellTitle.text = header.title
        // An empty or null headerImg loads the content placeholder instead, so a recycled cell
        // never keeps another collection's image.
        Glide.with(context).load(if (header.headerImg.isNullOrEmpty()) R.drawable.contentitem_placeholder else header.headerImg)
            .centerCrop().into(holder.cellImage)
    }

    inner class CollectionListViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val cellTitle: TextView = view.findViewById(R.id.collectionListCellTitle)
        val cellImage: ImageView = view.findViewById(R.id.collectionListCellImage)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // bindingAdapterPosition is NO_POSITION (-1) while the holder is not bound to a row,
            // and that value is passed on unchanged.
            clickListener?.onItemClick(view, bindingAdapterPosition)
        }
    }

    interface CollectionListItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    fun setItemClickListener(listener: CollectionListItemClickListener) {
        this.clickListener = listener
    }

    /**
     * Two columns: left cells keep space to their right, every cell below.
     */
    class CollectionListItemDecoration(var space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Even layout positions are the left column: positions 0, 2 and 4 get right padding,
            // while 1, 3 and 5 only get bottom space, so the gap between the columns is one space
            // wide.
            if (parent.getChildLayoutPosition(view) % 2 == 0) {
                outRect.right = space
            }
            outRect.bottom = space
        }
    }
}
