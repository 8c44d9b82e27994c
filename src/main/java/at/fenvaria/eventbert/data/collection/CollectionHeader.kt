/*
 * Room entity for one collection header, keyed by an id supplied from outside rather than
 * generated.
 */
package at.fenvaria.eventbert.data.collection

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import at.fenvaria.eventbert.database.Converters

/**
 * Converters maps the required_content_collections id list to and from one column. The list starts
 * empty but may be null.
 */
@Entity(tableName = "collection_header")
data class CollectionHeader (@PrimaryKey @ColumnInfo(name = "collectionId") val id: Long,
                              var title: String,
                              var contentCollectionUrl: String,
                              var headerImg: String? = null,
                              var numPages: Int = 0,
                              @TypeConverters(Converters::class) var required_content_collections: ArrayList<Long>? = arrayListOf(),
                              var deleted: Boolean = false)
