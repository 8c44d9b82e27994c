/*
 * Displays one piece of markdown text under a toolbar titled by its caller. newInstance packs the
 * title, the text and the back flag into the arguments. onCreateView reads them back, styles the
 * toolbar through MainActivity and renders the text into a TextView. The fragment keeps no state
 * of its own.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import io.noties.markwon.Markwon

/**
 * Shows a menu item's markdown text, rendered by Markwon.
 */
class MarkdownContentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.markdown_content_fragment, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, arguments?.getString(TITLE))
        // The second setToolbarStyle call only adds the back arrow. Comparing with == true treats
        // missing arguments as no arrow.
        if (arguments?.getBoolean(FRAGMENT_BACK) == true) {
            (activity as MainActivity).setToolbarStyle(toolbar, true)
        }
        val textView = view.findViewById<TextView>(R.id.markdownTextView)
        // A missing markdown argument falls back to empty text rather than failing, so the page is
        // simply blank.
        Markwon.create(requireContext()).setMarkdown(textView, arguments?.getString(MARKDOWN_CONTENT) ?: "")
        return view
    }

    companion object {
        const val MARKDOWN_CONTENT = "markdown_content"
        const val TITLE = "title"
        const val FRAGMENT_BACK = "showBackButton"

        /**
         * The markdown may be null, but the title may not.
         */
        fun newInstance(title: String, markdownContent: String?, fragmentBack: Boolean): MarkdownContentFragment {
            return MarkdownContentFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MARKDOWN_CONTENT, markdownContent)
                    putBoolean(FRAGMENT_BACK, fragmentBack)
                }
            }
        }
    }
}
