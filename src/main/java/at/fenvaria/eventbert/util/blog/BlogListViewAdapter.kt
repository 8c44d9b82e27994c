/*
 * Binds a list of blog posts to rows showing title, formatted publish date and header image, and
 * passes each row tap to the click listener as a position. Callers turn positions back into posts
 * with getItem, or find a post's row by content id.
 */
package at.fenvaria.eventbert.util.blog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject
import com.bumptech.glide.Glide
import org.joda.time.format.ISODateTimeFormat
import java.text.SimpleDateFormat

/**
 * Rows of a blog's posts: title, publish date ("dd.MMMM.yyyy") and header image.
 */
class BlogListViewAdapter(
    var postList: ArrayList<ContentObject>,
    val context: Context
) : RecyclerView.Adapter<BlogListViewAdapter.BlogPostViewHolder>() {

    var clickListener: BlogListItemClickListener? = null
    /**
     * Uses the device's default locale and time zone, so the month is written out in full, for
     * example "19.May.2020" in English.
     */
    private val dateFormat = SimpleDateFormat("dd.MMMM.yyyy")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogPostViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.blog_post_list_cell, parent, false)
        return BlogPostViewHolder(view)
    }

    override fun getItemCount(): Int = postList.size

    fun getItem(pos: Int): ContentObject = postList[pos]

    /**
     * Returns -1 when no post has this content id.
     */
    fun getItemPositionByContentId(contentId: Long): Int = postList.indexOfFirst { it.id == contentId }

    override fun onBindViewHolder(holder: BlogPostViewHolder, position: Int) {
        val post = postList[position]
        holder.title.text = post.title
        // The date must be ISO text without fractional seconds, such as "2020-05-19T10:00:00Z";
        // text the parser rejects throws IllegalArgumentException, and a null date leaves the
        // field empty.
        holder.date.text = post.publishDate?.let {
            dateFormat.format(ISODateTimeFormat.dateTimeNoMillis().parseDateTime(it).toDate())
        } ?: ""
        // A null or empty header image falls back to the bundled placeholder drawable.
        Glide.with(context).load(if (post.headerImg.isNullOrEmpty()) R.drawable.blog_placeholder else post.headerImg)
            .centerCrop().into(holder.image)
    }

    inner class BlogPostViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val title: TextView = view.findViewById(R.id.blogPostCellTitle)
        val date: TextView = view.findViewById(R.id.blogPostCellDate)
        val image: ImageView = view.findViewById(R.id.blogPostCellImage)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The position is NO_POSITION (-1) while the holder is not bound to a row.
            clickListener?.onItemClick(view, bindingAdapterPosition)
        }
    }

    interface BlogListItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    fun setItemClickListener(listener: BlogListItemClickListener) {
        this.clickListener = listener
    }
}
