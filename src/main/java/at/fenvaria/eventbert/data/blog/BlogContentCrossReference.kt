/*
 * Join row linking a blog to a content page: each pair is stored once, both ends must exist, and
 * the contentId-first index serves lookups from content to blogs.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

@Entity(
    primaryKeys = ["blogId", "contentId"],
    foreignKeys = [
        ForeignKey(entity = BlogHeader::class, parentColumns = ["blogId"], childColumns = ["blogId"]),
        ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])
    ],
    indices = [Index(value = ["contentId", "blogId"], name = "blogContentCrossRefIndex")]
)
data class BlogContentCrossReference(
    val blogId: Long,
    val contentId: Long
)
