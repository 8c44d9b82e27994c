/*
 * Adapter that shows ContentObject items as cells with a title and a header image that Glide loads
 * with a centre crop and rounded top corners. A null or empty image uses a placeholder drawable.
 * Each position gets its own view type and its holder is marked not recyclable, so views are not
 * shared between positions. Clicks go from the holder to the optional clickListener with the bound
 * position. ContentListItemDecoration spaces the cells for a two-column layout.
 */
package at.fenvaria.eventbert.util.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ContentListAdapter(
    var contentList: ArrayList<ContentObject>,
    val context: Context
) : RecyclerView.Adapter<ContentListAdapter.ContentListViewHolder>() {

    var clickListener: ContentListItemClickListener? = null
    var inflater: LayoutInflater? = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentListViewHolder {
        val view = inflater!!.inflate(R.layout.content_default_list_cell, parent, false)
        val holder = ContentListViewHolder(view)
        // Together with getItemViewType returning the position, this keeps each cell's view tied
        // to one item.
        holder.setIsRecyclable(false)

        return holder

    }

    override fun getItemCount(): Int {
        return contentList.size
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The id is the position, not the content id; getItemPositionByContentId maps content ids to
     * positions.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun getItem(pos: Int): ContentObject {
        return contentList[pos]
    }

    override fun onBindViewHolder(holder: ContentListViewHolder, position: Int) {

        holder.cellTitle.text = contentList[position].title

        // Crops first and then rounds only the top corners with radius 10 and margin 0, so the
        // rounding applies to the cropped bitmap.
        val multi: MultiTransformation<Bitmap> = MultiTransformation(
            CenterCrop(),
            RoundedCornersTransformation(
                10,
                0,
                RoundedCornersTransformation.CornerType.TOP
            )
        )

        val options: RequestOptions = RequestOptions().transform(multi)

        val image = contentList[position].headerImg
        if (!image.isNullOrEmpty()){
            Glide.with(context).load(contentList[position].headerImg)
                .apply(options).into(holder.cellImage)

            // The tag records the source that was loaded: the URL string, or the placeholder
            // resource id as a string.
            holder.cellImage.tag = contentList[position].headerImg
        }else{
            Glide.with(context).load(R.drawable.contentitem_placeholder)
                .apply(options).into(holder.cellImage)

            holder.cellImage.tag = R.drawable.contentitem_placeholder.toString()
        }

        holder.cellImage.clipToOutline = true

    }

    inner class ContentListViewHolder(val view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        val cellTitle: TextView = view.findViewById(R.id.contentListCellTitle)
        val cellImage: ImageView = view.findViewById(R.id.contentListCellImage)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (clickListener != null) {
                // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the holder is not
                // currently bound.
                clickListener?.onItemClick(view, bindingAdapterPosition)
            }
        }
    }

    interface ContentListItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    fun setItemClickListener(listener: ContentListItemClickListener) {
        this.clickListener = listener
    }

    /**
     * Linear scan that returns the first matching position, or -1 when no item has the id.
     */
    fun getItemPositionByContentId(contentId: Long): Int {
        for (i: Int in 0 until contentList.size) {
            if (contentList[i].id== contentId) {
                return i
            }
        }
        return -1
    }

    class ContentListItemDecoration(var space:Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Positions 0 and 1 form the first row in two columns and get a top offset of 4.
            if (parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1){
                outRect.top = 4
            }
            // RecyclerView zeroes outRect before this call, so odd positions keep left 0. For
            // example, with space 16, position 2 gets left 4, right 16 and bottom 16, and position
            // 3 gets right 4 and bottom 16.
            if (parent.getChildLayoutPosition(view) % 2 == 0){ //left
                outRect.right = space
                outRect.left = 4
            }else{//right
                outRect.right = 4

            }
            outRect.bottom = space


        }
    }
}
