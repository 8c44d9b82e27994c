/*
 * The blog ids arrive as JSON text in the arguments. onCreateView loads each blog from the
 * database, drops missing and deleted ones, sorts the rest and shows them in a ListView. A tap
 * opens that blog's BlogFragment, with a back button, as a child of MainActivity. On resume, a
 * pending app-link post found in one of the listed blogs does the same.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.blog.BlogListListAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Lists the undeleted blogs of the given ids, by title; a tap opens the blog's posts.
 */
class BlogListFragment : Fragment() {

    /**
     * Set in onCreateView; onResume searches it for the blog that holds a pending post.
     */
    lateinit var listAdapter: BlogListListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.blog_list_fragment, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, arguments?.getString(TITLE))
        if (arguments?.getBoolean(FRAGMENT_BACK) == true) {
            (activity as MainActivity).setToolbarStyle(toolbar, true)
        }
        // newInstance stores the ids as JSON, for example [2,5], and BLOG_ID_LIST_TYPE makes Gson
        // read them back as Longs.
        val idList: List<Long> = Gson().fromJson(arguments?.getString(ID_LIST), BLOG_ID_LIST_TYPE)
        // mapNotNull drops ids with no blog row, the filter drops deleted blogs, and sorted()
        // applies Blog's own ordering.
        val blogs = ArrayList(idList.mapNotNull { DatabaseHandler.getDB().blogDao().getBlogByIdAsync(it) }
            .filter { !it.blogHeader.deleted }.sorted())
        listAdapter = BlogListListAdapter(requireContext(), R.layout.blog_list_list_cell, blogs)
        val listView = view.findViewById<ListView>(R.id.blogListView)
        listView.adapter = listAdapter
        // Indexes the same blogs list the adapter was built from, so list positions match.
        listView.setOnItemClickListener { _, _, position, _ -> openBlog(blogs[position]) }
        return view
    }

    private fun openBlog(blog: Blog) {
        (activity as MainActivity).addChildFragment(
            BlogFragment.newInstance(blog.blogHeader.id, blog.blogHeader.title, blog.blogHeader.headerImg, true)
        )
    }

    /**
     * A post opened by an app link waits under DeepLinkParser's blog navigation id: the blog
     * holding it is opened, and BlogFragment opens the post.
     */
    override fun onResume() {
        super.onResume()
        val contentId = DeepLinkParser.getBlogNavigationId(requireContext())
        // The adapter finds the blog whose posts include the pending id. The id is not cleared
        // here, so the opened BlogFragment can find the post and clear it.
        val position = if (contentId != -1L) listAdapter.getItemPositionByContentId(contentId) else -1
        if (position != -1) {
            openBlog(listAdapter.blogList[position])
        }
    }

    companion object {
        const val ID_LIST = "id_list"
        const val TITLE = "title"
        const val FRAGMENT_BACK = "showBackButton"
        val BLOG_ID_LIST_TYPE: Type = object : TypeToken<ArrayList<Long>>() {}.type

        /**
         * addToBackStack becomes the back-button flag; null counts as false.
         */
        fun newInstance(idList: List<Long>, title: String?, addToBackStack: Boolean?): BlogListFragment {
            return BlogListFragment().apply {
                arguments = Bundle().apply {
                    putString(ID_LIST, Gson().toJson(idList))
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, addToBackStack ?: false)
                }
            }
        }
    }
}
