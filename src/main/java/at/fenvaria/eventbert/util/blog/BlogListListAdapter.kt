/*
 * Shows a list of blogs in an adapter. getView inflates a cell or takes a recycled one, wraps it
 * in a BlogListListViewHolder and has it fill in the title, header image, entry count and date of
 * the newest entry. The holder loads images with Glide and falls back to a placeholder drawable.
 * It formats the newest entry's ISO publish date as day, month name and year.
 * getItemPositionByContentId maps an entry id back to the index of the blog that holds it.
 */
package at.fenvaria.eventbert.util.blog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.blog.Blog
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.comparisons.reverseOrder
import org.joda.time.format.ISODateTimeFormat

/**
 * blogList is the same list object handed to ArrayAdapter. Changes made through the adapter's add
 * or remove therefore show up in the list that getView and getItemPositionByContentId index.
 */
class BlogListListAdapter(
    context: Context,
    resource: Int,
    val blogList: ArrayList<Blog>
) : ArrayAdapter<Blog>(context, resource, blogList)  {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * A recycled convertView is used again as it is, but a new holder is built for it on every
     * call, so the findViewById lookups run each time. Both branches then bind the blog at
     * position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val blog = blogList[position]
        val viewHolder: BlogListListViewHolder
        if(null == convertView) {
            val convertView = inflater.inflate(R.layout.blog_list_list_cell, parent, false)
            viewHolder = BlogListListViewHolder(convertView, context)
            viewHolder.setBlogCell(blog)
        }else {
            viewHolder = BlogListListViewHolder(convertView, context)
            viewHolder.setBlogCell(blog)
        }

        return viewHolder.container
    }

    /**
     * Walks the blogs in order, and each blog's content entries, and returns the index of the
     * first blog holding an entry with this id. Blogs with null content are skipped. The result is
     * -1 when nothing matches, including for an empty list.
     */
    fun getItemPositionByContentId(contentId: Long):Int{
        for(i in blogList.indices){
            if(blogList[i].content != null) {
                for (j in blogList[i].content!!.indices) {
                    if (blogList[i].content!![j].id == contentId) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    /**
     * Inner so it belongs to an adapter instance. Each cast lookup below throws if the cell layout
     * lacks that id, because a null from findViewById cannot be cast to a non-null view type.
     */
    inner class BlogListListViewHolder(val container:View, val context: Context){
        /**
         * Gives a two-digit day, the full month name in the default locale and a four-digit year,
         * separated by dots.
         */
        val DATE_FORMAT = "dd.MMMM.yyyy"
        val sdf = SimpleDateFormat(DATE_FORMAT)

        val textViewTitle = container.findViewById<View>(R.id.textViewBlogTitle) as TextView
        val blogImage = container.findViewById<View>(R.id.blog_list_image) as ImageView
        val textViewLastEntry = container.findViewById<View>(R.id.textViewLastEntry) as TextView
        val textViewNumberOfEntries = container.findViewById<View>(R.id.textViewBlogPages) as TextView
        val lastEntryLabel = container.findViewById<View>(R.id.blog_list_last_entry_label) as TextView

        fun setBlogCell(blog:Blog){
            textViewTitle.text = blog.blogHeader?.title
            // The image tag records which source was loaded: either the header image's text form
            // or the placeholder resource id as a string.
            if(blog.blogHeader?.headerImg != null){
                Glide.with(context).load(blog.blogHeader?.headerImg).centerCrop().into(blogImage)
                blogImage.tag = blog.blogHeader?.headerImg.toString()
            } else {
                Glide.with(context).load(R.drawable.blog_placeholder).centerCrop().into(blogImage)
                blogImage.tag = R.drawable.blog_placeholder.toString()
            }
            textViewLastEntry.text = getLastEntryDateString(blog)
            // Null and empty content both show 0 entries and the no-entries label. Otherwise the
            // label is set to GONE, so a recycled cell that showed it before does not keep it.
            if(blog.content == null || blog.content!!.isEmpty()) {
                textViewNumberOfEntries.text = "0"
                lastEntryLabel.text = context.getString(R.string.blog_no_entries)
                lastEntryLabel.visibility = View.VISIBLE
            }else{
                textViewNumberOfEntries.text = blog.content?.size.toString()
                lastEntryLabel.visibility = View.GONE
            }
        }

        /**
         * Returns the formatted publish date of the entry that comes first in reverse of
         * ContentObject's natural order. It returns an empty string when there is no content or
         * that entry has no publishDate. publishDate must match the ISO form without milliseconds,
         * such as yyyy-MM-ddTHH:mm:ss+01:00; anything else makes parseDateTime throw, and nothing
         * here catches it.
         */
        private fun getLastEntryDateString(blog: Blog): String{
            var lastEntryDate = ""
            val isEmpty = blog.content == null || blog.content!!.isEmpty()
            var lastEntry: ContentObject? = null
            if(!isEmpty) {
                val contentObjectSorted =
                    blog.content!!.sortedWith(reverseOrder())
                lastEntry = contentObjectSorted.first()
            }
            if(lastEntry?.publishDate != null){
                // The parsed instant keeps its absolute time, but Calendar.getInstance and sdf
                // both use the device's default time zone, so the date shown is the local calendar
                // day.
                val formatter = ISODateTimeFormat.dateTimeNoMillis()
                val publishCalendar = Calendar.getInstance()
                val parsedPublishDate =
                    formatter.parseDateTime(lastEntry.publishDate).toDate()

                publishCalendar.time = parsedPublishDate

                lastEntryDate = sdf.format(publishCalendar.time)
                return lastEntryDate
            }else{
                return lastEntryDate
            }
        }
    }


}
