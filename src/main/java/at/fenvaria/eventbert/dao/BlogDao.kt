/*
 * Reads and writes blogs through Room. Most wrappers run a generated method on a new thread and
 * block the caller on a one-count latch until it finishes. The Flow wrapper is the exception: it
 * hands back Room's observable query directly. Inserts write a blog header with its content
 * objects, or a single blog-content link, and replace rows on key conflict.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.blog.BlogHeader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow

@Dao
abstract class BlogDao {

    @Query("SELECT blogId FROM blog_header WHERE deleted = 0")
    abstract fun getNonDeletedBlogIds(): List<Long>

    /**
     * The worker replaces the list rather than filling it. A failing query therefore leaves the
     * empty ArrayList created here, while success gives a copy of Room's result.
     */
    fun getNonDeletedBlogIdsAsync(): ArrayList<Long> {
        val countDownLatch = CountDownLatch(1)
        var list: ArrayList<Long> = ArrayList<Long>()
        thread {
            try {
                list = ArrayList(getNonDeletedBlogIds())
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }

    @Transaction
    @Query("SELECT * FROM blog_header WHERE blogId = :id")
    abstract fun getBlogById(id: Long): Blog

    /**
     * Returns null when the query throws, since blog keeps its initial value.
     */
    fun getBlogByIdAsync(id: Long): Blog? {
        val countDownLatch = CountDownLatch(1)
        var blog: Blog? = null
        thread {
            try {
                blog = getBlogById(id)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return blog
    }

    @Transaction
    @Query("SELECT * FROM blog_header WHERE blogId = :id")
    abstract fun getBlogFlowById(id: Long): Flow<Blog>

    /**
     * Uses no thread or latch. Room runs the query when the Flow is collected and emits again
     * whenever the tables it reads change.
     */
    fun getBlogFlowByIdAsync(id: Long): Flow<Blog> {
        return getBlogFlowById(id)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(blogHeader: BlogHeader)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(blogHeader: BlogHeader, content: List<ContentObject>)
    /**
     * A null content list skips the whole write, including the header. An empty list writes only
     * the header.
     */
    fun insertAsync(blogHeader: BlogHeader, content: List<ContentObject>?) {
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                content?.let { insert(blogHeader, it) }
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(blogContentCrossReference: BlogContentCrossReference)
    fun insertBlogContentRelationAsync(blogContentCrossReference: BlogContentCrossReference) {
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                insert(blogContentCrossReference)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
    }


}
