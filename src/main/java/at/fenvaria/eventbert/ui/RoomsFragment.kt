/*
 * Builds a Compose list of the event's rooms, each followed by the agenda items that take place in
 * it. The rooms arrive as JSON in the arguments, and the agenda items come from the database.
 * Deleted entries of both are dropped once per view creation. Item rows are drawn by
 * AgendaListItemComposable with openAgendaItem as their tap handler, which pushes a content page
 * or a content list through MainActivity.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.agenda.AgendaListItemComposable
import at.fenvaria.eventbert.ui.compose.StyledTopBar
import at.fenvaria.eventbert.util.content.ContentObjectUtil
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The rooms of the event, each followed by the agenda items held in it; tapping an item opens its
 * content as the agenda does.
 */
class RoomsFragment : Fragment() {

    companion object {
        val ROOM_LIST = "room_list"
        val TITLE = "title"
        val HEADER_IMAGE = "header_image"
        val FRAGMENT_BACK = "showBackButton"

        /**
         * The rooms are serialized to JSON so they fit into the argument Bundle. addToBackStack is
         * stored under the back-arrow key.
         */
        fun newInstance(roomList: ArrayList<AgendaItemRoom>, title: String?, headerImg: String?, addToBackStack: Boolean) =
            RoomsFragment().apply {
                arguments = Bundle().apply {
                    putString(ROOM_LIST, Gson().toJson(roomList))
                    putString(TITLE, title)
                    putString(HEADER_IMAGE, headerImg)
                    putBoolean(FRAGMENT_BACK, addToBackStack)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // The TypeToken makes Gson rebuild AgendaItemRoom objects rather than maps; deleted rooms
        // are dropped right after.
        val rooms: List<AgendaItemRoom> = Gson().fromJson<List<AgendaItemRoom>>(
            args.getString(ROOM_LIST), object : TypeToken<ArrayList<AgendaItemRoom>>() {}.type
        ).filter { !it.agendaItemRoomHeader.deleted }
        // sorted() uses AgendaItem's own natural ordering, so AgendaItem has to be Comparable.
        val agendaItems = DatabaseHandler.getAllAgendaItemsWithRooms(requireContext())
            .filter { !it.agendaItemHeader.deleted }.sorted()
        val onBack: (() -> Unit)? = if (args.getBoolean(FRAGMENT_BACK)) { { requireActivity().onBackPressed() } } else null
        return ComposeView(requireContext()).apply {
            setContent {
                Scaffold(topBar = { StyledTopBar(args.getString(TITLE) ?: "", onBack) }) { padding ->
                    LazyColumn(Modifier.padding(padding)) {
                        // The header image row is added only when a URL was given.
                        args.getString(HEADER_IMAGE)?.let { url -> item { HeaderImage(url) } }
                        // A plain loop in the LazyColumn builder adds, per room, one header item
                        // and then that room's agenda items. An agenda item held in several rooms
                        // therefore shows under each of them.
                        for (room in rooms) {
                            item { RoomHeader(room) }
                            // Rooms are matched by id, so the JSON room objects and the ones on
                            // the agenda items need not be the same instances. Items whose rooms
                            // are null are left out.
                            items(agendaItems.filter { item ->
                                item.rooms?.any { it.agendaItemRoomHeader.id == room.agendaItemRoomHeader.id } == true
                            }) { AgendaListItemComposable(it, false, ::openAgendaItem, Modifier) }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun HeaderImage(url: String) {
        // factory creates the ImageView once, and update starts a Glide load with the current url.
        // The fixed 160 dp height holds the row's size before the image arrives.
        AndroidView(
            factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
            update = { Glide.with(it).load(url).into(it) },
            modifier = Modifier.fillMaxWidth().height(160.dp)
        )
    }

    @Composable
    private fun RoomHeader(room: AgendaItemRoom) {
        Column(Modifier.padding(20.dp, 16.dp, 20.dp, 8.dp)) {
            Text(room.agendaItemRoomHeader.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The description line appears only when the room has one.
            room.agendaItemRoomHeader.description?.let { Text(it, fontSize = 14.sp) }
        }
    }

    /**
     * One published content opens directly, several open as a list.
     */
    private fun openAgendaItem(agendaItem: AgendaItem) {
        val content = ContentObjectUtil.getPublishedUndeletedContent(agendaItem.content)
        // Joins the type's title and the item's name, e.g. "Talk / Opening".
        val title = agendaItem.agendaItemHeader.type.title + " / " + agendaItem.agendaItemHeader.name
        val fragment = when {
            content.size == 1 -> ContentFragment.newInstance(title, content[0].contentUrl, null, true, false)
            // The list variant also receives the agenda item and its header image and uses the
            // AGENDA_LIST type.
            content.size > 1 -> ContentListFragment.newInstance(
                ArrayList(content), agendaItem, agendaItem.agendaItemHeader.headerImg, title,
                ContentListFragment.Companion.ListType.AGENDA_LIST, true, false
            )
            else -> return
        }
        (activity as MainActivity).addChildFragment(fragment)
    }
}
