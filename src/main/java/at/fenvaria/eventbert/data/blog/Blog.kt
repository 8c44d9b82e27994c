/*
 * Room relation result that joins a BlogHeader to its ContentObject rows through
 * BlogContentCrossReference. Blogs sort by title without regard to case.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

data class Blog(@Embedded var blogHeader: BlogHeader,
                @Relation(parentColumn = "blogId", entityColumn = "contentId", associateBy = Junction(BlogContentCrossReference::class))
                var content: List<ContentObject>?): Comparable<Blog> {

    fun getLatestArticleDateString(): String? {
        // Null or empty content returns null, so first() is never called on an empty list.
        if(!content.isNullOrEmpty()){
            // The first element after a descending sort is the greatest ContentObject by its own
            // ordering, and its publishDate is returned.
            return content?.sortedWith(reverseOrder<ContentObject>())?.first()?.publishDate
        }else{
           return null
        }
    }

    override fun compareTo(other: Blog): Int {
        return blogHeader.title.compareTo(other.blogHeader.title, true)
    }
}
