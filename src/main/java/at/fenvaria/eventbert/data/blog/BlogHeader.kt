/*
 * Stored blog row; MenuItemDao's undeleted-blog count filters on its deleted flag.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blog_header")
data class BlogHeader(
    @PrimaryKey @ColumnInfo(name = "blogId") var id: Long,
    var title: String,
    var headerImg: String?,
    var deleted: Boolean
)
