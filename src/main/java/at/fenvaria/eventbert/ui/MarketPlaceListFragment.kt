/*
 * Lists the postings of one or more market places in a searchable Compose screen. onCreateView
 * loads the places by id on a worker thread and waits for it. It keeps the undeleted postings that
 * isPublished accepts and sorts them once. The search text is Compose state that filters that
 * fixed list on each recomposition. A tap goes to openPosting, which shows the posting's
 * description as markdown through MainActivity.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.data.marketplace.MarketPlacePosting
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.compose.StyledTopBar
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import kotlin.concurrent.thread

/**
 * The published postings of the given market places, ordered by their sort text and narrowed by a
 * search over their searchable text; tapping one opens its description.
 */
class MarketPlaceListFragment : Fragment() {

    companion object {
        val ID_LIST = "id_list"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"

        /**
         * The ids are stored as a long array. A null fragmentBack means no back arrow.
         */
        fun newInstance(idList: ArrayList<Long>, title: String?, fragmentBack: Boolean?) =
            MarketPlaceListFragment().apply {
                arguments = Bundle().apply {
                    putLongArray(ID_LIST, idList.toLongArray())
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val postings = ArrayList<MarketPlacePosting>()
        DatabaseHandler.createDBIfNecessary(requireContext())
        // postings is filled on the worker thread and read only after join() returns, so the main
        // thread sees the whole list.
        thread {
            for (id in args.getLongArray(ID_LIST)!!)
                // Ids without a market place, and places without postings, add nothing. Postings
                // of all places are merged into one list, so an id passed twice adds its postings
                // twice.
                DatabaseHandler.getDB().marketPlaceDao().getMarketPlaceById(id)?.postings?.let { postings.addAll(it) }
        }.join()
        // Publication is checked once, against the time the view is created. A posting whose
        // window opens or closes while the screen is open stays as it was until the view is built
        // again.
        val shown = postings.filter { !it.deleted && isPublished(it) }.sortedBy { it.sortString }
        val onBack: (() -> Unit)? = if (args.getBoolean(FRAGMENT_BACK)) { { requireActivity().onBackPressed() } } else null
        return ComposeView(requireContext()).apply {
            setContent {
                // remember keeps the query across recompositions. It starts empty, and
                // contains("") is always true, so every posting shows until the user types.
                var query by remember { mutableStateOf("") }
                Scaffold(topBar = { StyledTopBar(args.getString(TITLE) ?: "", onBack) }) { padding ->
                    Column(Modifier.padding(padding)) {
                        TextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                            singleLine = true
                        )
                        LazyColumn {
                            // The match is case-insensitive on searchableFullText, e.g. "bike"
                            // matches "Bike rack for sale".
                            items(shown.filter { it.searchableFullText.contains(query, ignoreCase = true) }) { posting ->
                                Column(Modifier.fillMaxWidth().clickable { openPosting(posting) }.padding(16.dp)) {
                                    Text(posting.title, fontWeight = FontWeight.Bold)
                                    // The description is cut to two lines with an ellipsis here;
                                    // the full text opens on tap.
                                    Text(posting.description, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                                Divider()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * From publishDate on (or always, without one) until unpublishDate (or forever, without one).
     */
    private fun isPublished(posting: MarketPlacePosting): Boolean {
        // A strict ISO date-time parser without milliseconds. A date string in any other form
        // makes parseDateTime throw.
        val formatter = ISODateTimeFormat.dateTimeNoMillis()
        val now = DateTime.now()
        // When a date is missing, null?.let gives null, and null != true holds, so the missing
        // date sets no limit. A posting is hidden while its publish date is still ahead. It is
        // also hidden once its unpublish date is not after now, which includes the exact unpublish
        // instant.
        return posting.publishDate?.let { formatter.parseDateTime(it).isAfter(now) } != true &&
                posting.unpublishDate?.let { !formatter.parseDateTime(it).isAfter(now) } != true
    }

    /**
     * The description doubles as the markdown text, and the page opens with a back arrow.
     */
    private fun openPosting(posting: MarketPlacePosting) {
        (activity as MainActivity).addChildFragment(
            MarkdownContentFragment.newInstance(posting.title, posting.description, true)
        )
    }
}
