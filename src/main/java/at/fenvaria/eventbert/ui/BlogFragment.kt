/*
 * onCreateView builds the blog screen from the fragment arguments: the toolbar title and back
 * button, a header image, and the blog's published, undeleted posts read from the database. A tap
 * on a post opens its ContentFragment as a child fragment of MainActivity. On resume, a pending
 * app-link post id does the same. Create it through newInstance, because requireArguments needs
 * BLOG_ID.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.blog.BlogListViewAdapter
import at.fenvaria.eventbert.util.content.ContentObjectUtil
import com.bumptech.glide.Glide

/**
 * A blog's published posts from the database, newest first; a tap opens the post's page.
 */
class BlogFragment : Fragment() {

    /**
     * Set in onCreateView; onResume relies on it already being set.
     */
    lateinit var postListAdapter: BlogListViewAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.blog_fragment, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, arguments?.getString(TITLE))
        // The second setToolbarStyle call adds the back button only when newInstance got
        // fragmentBack true.
        if (arguments?.getBoolean(FRAGMENT_BACK) == true) {
            (activity as MainActivity).setToolbarStyle(toolbar, true)
        }
        val headerImage = arguments?.getString(HEADER_IMAGE)
        // A missing or empty header image falls back to the bundled placeholder.
        Glide.with(requireContext()).load(if (headerImage.isNullOrEmpty()) R.drawable.blog_placeholder else headerImage)
            .centerCrop().into(view.findViewById<ImageView>(R.id.blogHeaderImage))

        // An unknown blog id yields null here, which leads to an empty post list.
        val blog = DatabaseHandler.getDB().blogDao().getBlogByIdAsync(requireArguments().getLong(BLOG_ID))
        // Null content becomes an empty list before the filtering.
        val posts = ContentObjectUtil.getPublishedUndeletedContent(ArrayList(blog?.content ?: listOf()))
        // Reverses ContentObject's natural order, so the adapter shows posts in descending order.
        posts.sortWith(reverseOrder())
        postListAdapter = BlogListViewAdapter(posts, requireContext())
        postListAdapter.setItemClickListener(object : BlogListViewAdapter.BlogListItemClickListener {
            override fun onItemClick(view: View, pos: Int) {
                // Takes the post from the adapter, so the tapped position maps to the sorted list.
                openPost(postListAdapter.getItem(pos))
            }
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.blogPostRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = postListAdapter
        return view
    }

    private fun openPost(post: ContentObject) {
        (activity as MainActivity).addChildFragment(
            ContentFragment.newInstance(post.title, post.contentUrl, null, true, false, isBlog = true)
        )
    }

    /**
     * Opens the post an app link asked for (DeepLinkParser's blog navigation id) once.
     */
    override fun onResume() {
        super.onResume()
        val contentId = DeepLinkParser.getBlogNavigationId(requireContext())
        // -1 means no link is pending. A post id not in this blog also gives -1, and then the
        // stored id is left in place.
        val position = if (contentId != -1L) postListAdapter.getItemPositionByContentId(contentId) else -1
        if (position != -1) {
            // Cleared before opening so that coming back to this screen does not open the post
            // again.
            DeepLinkParser.clearBlogNavigationId(requireContext())
            openPost(postListAdapter.getItem(position))
        }
    }

    companion object {
        const val BLOG_ID = "blog_id"
        const val TITLE = "title"
        const val HEADER_IMAGE = "header_image"
        const val FRAGMENT_BACK = "showBackButton"

        /**
         * A null fragmentBack is stored as false, which means no back button.
         */
        fun newInstance(blogId: Long, title: String?, headerImage: String?, fragmentBack: Boolean?): BlogFragment {
            return BlogFragment().apply {
                arguments = Bundle().apply {
                    putLong(BLOG_ID, blogId)
                    putString(TITLE, title)
                    putString(HEADER_IMAGE, headerImage)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                }
            }
        }
    }
}
