/*
 * Shows the event's map points as a tappable Compose list. onCreateView takes the items
 * SyncManager holds, or reads them from the database when it holds none. It drops deleted items
 * and renders one labelled marker bitmap per item before building the list. A tap goes to
 * openContent, which chooses between a content page and a content list and pushes it through
 * MainActivity. Everything is loaded once per view creation, so the list does not change while it
 * is shown.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.compose.StyledTopBar
import at.fenvaria.eventbert.util.MapUtils
import at.fenvaria.eventbert.util.content.ContentObjectUtil
import kotlin.concurrent.thread

/**
 * The event's map view items as markers with their title, each with its place, range and the
 * messages for entering and leaving it; tapping one opens its content. This build has no map
 * renderer, so the markers are listed instead of drawn on a map.
 */
class MapFragment : Fragment() {

    companion object {
        val FRAGMENT_BACK = "showBackButton"

        fun newInstance(fragmentBack: Boolean): Fragment = MapFragment().apply {
            arguments = Bundle().apply { putBoolean(FRAGMENT_BACK, fragmentBack) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // items is a var because the database fallback assigns it from a worker thread.
        var items = SyncManager.mapViewItemList
        if (items == null) {
            DatabaseHandler.createDBIfNecessary(requireContext())
            // join() blocks until the query thread ends, so items is set before it is read below.
            // If the database also returns null, orEmpty() turns that into no rows.
            thread { items = DatabaseHandler.getDB().mapViewItemDao().getAllMapViewItems() }.join()
        }
        val icon = ResourcesCompat.getDrawable(resources, R.drawable.map_marker, null)!!
        // Each kept item is paired with its bitmap once, here, so recomposition reuses the bitmaps
        // instead of drawing them again.
        val markers = items.orEmpty().filter { !it.mapViewItemHeader.deleted }.map {
            it to MapUtils.getMarkerIconWithLabel(
                it.mapViewItemHeader.title, icon, it.mapViewItemHeader.map_view_pin_color,
                MapUtils.LabelPosition.BOTTOM, requireContext()
            )
        }
        // With the back flag, a lambda that runs the activity's back handling goes to the top bar;
        // otherwise null is passed.
        val onBack: (() -> Unit)? = if (requireArguments().getBoolean(FRAGMENT_BACK)) { { requireActivity().onBackPressed() } } else null
        return ComposeView(requireContext()).apply {
            setContent {
                Scaffold(topBar = { StyledTopBar(stringResource(R.string.map_title), onBack) }) { padding ->
                    LazyColumn(Modifier.padding(padding)) {
                        // Destructures each pair into the item and its pre-rendered marker.
                        items(markers) { (item, marker) ->
                            val header = item.mapViewItemHeader
                            Row(
                                Modifier.fillMaxWidth().clickable { openContent(item) }.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Image(marker.asImageBitmap(), contentDescription = header.title)
                                Column(Modifier.padding(start = 16.dp)) {
                                    Text(header.title ?: "", fontWeight = FontWeight.Bold)
                                    header.address?.let { Text(it) }
                                    // The raw coordinates and the range in metres, e.g. "47.07,
                                    // 15.44 (100 m)". A null value prints as the text null.
                                    Text("${header.latitude}, ${header.longitude} (${header.range} m)")
                                    // The enter and leave messages appear only when present.
                                    header.onEnterMessage?.let { Text(it) }
                                    header.onLeaveMessage?.let { Text(it) }
                                }
                            }
                            Divider()
                        }
                    }
                }
            }
        }
    }

    /**
     * One published content opens directly, several open as a list.
     */
    private fun openContent(item: MapViewItem) {
        // Only published, undeleted content counts. With none, the else branch returns and the tap
        // does nothing.
        val content = ContentObjectUtil.getPublishedUndeletedContent(item.content)
        val title = item.mapViewItemHeader.title
        val fragment = when {
            // Opens with no collection id, the back arrow shown (true) and pull-to-refresh left on
            // (false).
            content.size == 1 -> ContentFragment.newInstance(title, content[0].contentUrl, null, true, false)
            // Several contents go to a DEFAULT list with no extra item or header image, with a
            // back arrow and pull-to-refresh on.
            content.size > 1 -> ContentListFragment.newInstance(
                ArrayList(content), null, null, title, ContentListFragment.Companion.ListType.DEFAULT, true, false
            )
            else -> return
        }
        (activity as MainActivity).addChildFragment(fragment)
    }
}
