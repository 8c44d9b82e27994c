/*
 * Lists the menu entries that are not shown among the first four visible menu items, followed by a
 * fixed settings entry. A tap on a row picks a child screen from the item's type, opens it through
 * MainActivity and then logs a selection event. The fragment registers for styling sync results in
 * onCreate and deregisters in onDestroy, and it restyles the toolbar whenever a sync succeeds or
 * fails. On each resume it reads a pending menu item id from shared preferences and, if that item
 * is in the list, clicks its row. Many calls cast the host activity to MainActivity, so the
 * fragment must be hosted there.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.agenda.AgendaTabContainerFragment
import at.fenvaria.eventbert.ui.agenda.FavoritesFragmentCompose
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.ui.timeline.TimelineFragmentCompose
import at.fenvaria.eventbert.util.MenuListViewAdapter
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Response

class MoreFragment : Fragment(), StylingSyncCallback {
    val TAG = this::class.java.simpleName
    /**
     * Set in onCreateView. onResume reads it through navigateToMenuItemIdFromArguments, which
     * relies on onCreateView having already run.
     */
    lateinit var listAdapter : MenuListViewAdapter
    /**
     * -1 means there is no navigation target. The value is reloaded from shared preferences on
     * every resume.
     */
    var navigateToId : Long = -1
    companion object {
        /**
         * Used as a shared-preferences key whose value is a menu item id. -1 means nothing is
         * pending.
         */
        const val NAVIGATE_TO_ID = "navigate_to_id"
        /**
         * Gives the fragment an empty argument bundle. Nothing in this file reads those arguments.
         */
        fun newInstance() : MoreFragment {
            val bundle = Bundle()
            val fragment = MoreFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registered before super.onCreate and removed only in onDestroy. A callback can therefore
        // arrive while there is no view, which is why both callbacks check view and activity
        // first.
        SyncManager.registerStylingCallBack(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(javaClass.simpleName, "onCreate")
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.more_fragment, container, false)
        (activity as MainActivity).setToolbarStyle(view.findViewById(R.id.toolbar),getString(R.string.title_more_fragment))
        val listView = view.findViewById<ListView>(R.id.moreMenuListView)
        val list = DatabaseHandler.getCompleteMenuItems(requireContext())
        val menuListFromMainActivity = (activity as MainActivity).getMenuList()
        val menuListForListView : MutableList<MenuItem> = mutableListOf()
        // The database items are sorted by position so that index 4 lines up with the fifth item
        // in menu order.
        val sortedListByPriority = list.sortedBy { it.menuItemHeader.position}
        Log.d(TAG,"menuListFromMainActivity: ${menuListFromMainActivity.size}/${menuListFromMainActivity}")
        Log.d(TAG,"menuListFromDatabase    : ${sortedListByPriority.size}/${sortedListByPriority}")

        // only the visible menu items from the fifth on are listed here
        if (sortedListByPriority.size >= 5) {
            val filteredListByPriority = mutableListOf<MenuItem>()
            for (i in sortedListByPriority){
                if((activity as MainActivity).checkIfMenuItemShouldBeShown(i)){
                    filteredListByPriority.add(i)
                }
            }
            if (filteredListByPriority.size >= 5) {
                // subList returns a view of indices 4 up to the end, and addAll copies those
                // elements into the adapter's list.
                menuListForListView.addAll(filteredListByPriority.subList(4, filteredListByPriority.size))
            }
        }

        // The settings row is appended unconditionally, so the list always has at least one row.
        menuListForListView.add(MenuItem(getString(R.string.settings_title),getString(R.string.settings_icon_fontawesome_name),"settings", R.id.navigation_settings))
        // activity!! throws if the fragment is not attached when the view is created.
        listAdapter = MenuListViewAdapter(activity!!, R.layout.more_fragment_list_cell, menuListForListView)
        listView.adapter = listAdapter

        // The row position indexes the adapter's menuItemList directly, so rows and list entries
        // must stay one-to-one.
        listView.setOnItemClickListener { parent, view, position, id ->
            val item = listAdapter.menuItemList[position]
            // The type is upper-cased, so the stored case does not matter. A type with no branch
            // opens nothing but is still logged below.
            when (item.menuItemHeader.type.uppercase()) {
                "FAVOURITES" -> {
                    (activity as MainActivity).addChildFragment(FavoritesFragmentCompose.newInstance(item.menuItemHeader.title, true))
                }
                "CALENDAR" -> {
                    // CALENDAR items must carry calendar data. The !! throws if it is null.
                    val dates = (item.calendar)!!
                    (activity as MainActivity).addChildFragment(CalendarListFragment.newInstance(item.menuItemHeader.title, dates, true))
                }
                "CONTENT" -> {
                    // Content dispatch: with no header URL and a content count other than one,
                    // more than one entry opens a list and zero or null opens nothing. Otherwise a
                    // single page opens. Example: 3 content entries plus a header URL takes the
                    // else branch and opens the header URL.
                    if((item.content?.size != 1) && (item.menuItemHeader.url==null) ) {
                        if((item.content?.size ?: 0)>1) {
                            (activity as MainActivity).addChildFragment(ContentListFragment.newInstance(ArrayList(item.content!!),null,item.menuItemHeader.headerImg,item.menuItemHeader.title,type = ContentListFragment.Companion.ListType.DEFAULT, true,item.menuItemHeader.disable_pull_to_refresh))
                        }
                    } else {
                        // Prefers the header URL and falls back to the first content URL. If both
                        // are absent, nothing opens.
                        val currentUrl = urlFromMenuItem(item)
                        if(currentUrl!=null) {
                            (activity as MainActivity).addChildFragment(
                                ContentFragment.newInstance(
                                    item.menuItemHeader.title,
                                    currentUrl,
                                    null,
                                    true,
                                    item.menuItemHeader.disable_pull_to_refresh
                                )
                            )
                        }
                    }
                }
                "AGENDA" -> {
                    (activity as MainActivity).addChildFragment(AgendaTabContainerFragment.newInstance(item.menuItemHeader.title, true))
                }
                "BLOG" -> {
                    // More than one blog opens the list. Exactly one opens that blog directly.
                    // Null or empty opens nothing.
                    if(item.blog!=null && item.blog!!.size >1) {
                        (activity as MainActivity).addChildFragment(BlogListFragment.newInstance(item.blog!!,item.menuItemHeader.title, addToBackStack = true))
                    }
                    else if(!item.blog.isNullOrEmpty()) {
                        (activity as MainActivity).addChildFragment(BlogFragment.newInstance(item.blog!!.first(),item.menuItemHeader.title,item.menuItemHeader.headerImg,true))
                    }
                }
                "QUIZ" -> {
                    val gson = Gson()
                    // Quizzes are passed on as a JSON string. More than one opens a list and
                    // exactly one opens directly. A null or empty list opens nothing.
                    if(item.quiz!=null && item.quiz!!.size >1) {
                        // The whole quiz list is serialized for the list screen. The branch below
                        // serializes only the first quiz.
                        val quizObjectArrayList = gson.toJson(item.quiz)
                        (activity as MainActivity).addChildFragment(QuizListFragment.newInstance(quizObjectArrayList,item.menuItemHeader.title, addToBackStack = true))
                    }
                    else if(!item.quiz.isNullOrEmpty()) {
                        val quizObject = gson.toJson(item.quiz!!.first())
                        (activity as MainActivity).addChildFragment(QuizFragment.newInstance(title = item.menuItemHeader.title,serializedQuiz = quizObject,fragmentBack = true, context = requireContext()))
                    }
                }
                "MAP" -> {
                    (activity as MainActivity).addChildFragment(MapFragment.newInstance(true))
                }
                "EXTERNAL" -> {
                    // EXTERNAL opens only when a non-empty URL is set. Pull-to-refresh is always
                    // disabled for it.
                    val url = item.menuItemHeader.url
                    if(!url.isNullOrEmpty()){
                        (activity as MainActivity).addChildFragment(ContentFragment.newInstance(item.menuItemHeader.title,url,collectionId=null,true,disablePullToRefresh =true))
                    }
                }
                "TIME_LINE" -> {
                    (activity as MainActivity).addChildFragment(TimelineFragmentCompose.newInstance(title = item.menuItemHeader.title,timelineId = item.menuItemHeader.time_line,fragmentBack = true))
                }
                "SETTINGS" -> {
                    (activity as MainActivity).addChildFragment(SettingsFragment.newInstance(fragmentBack = true))
                }
                "COLLECTION" -> {
                    val gson = Gson()
                    // More than one collection opens a list. Otherwise a page opens with the
                    // resolved URL and the first collection's id, if there is one.
                    if(item.collection!=null && item.collection!!.size >1) {
                        val collectionListJson = gson.toJson(item.collection)
                        (activity as MainActivity).addChildFragment(CollectionListFragment.newInstance(collectionListJson,item.menuItemHeader.title, item.menuItemHeader.quiz_position, fragmentBack = true))
                    }
                    else {
                        // Reached with zero or one collection. urlFromMenuItem matches the type
                        // "collection" exactly in lower case, while this when compares the
                        // upper-cased type, so a stored "COLLECTION" skips the collection URL
                        // fallback.
                        val currentUrl = urlFromMenuItem(item)
                        if(currentUrl!=null) {
                            (activity as MainActivity).addChildFragment(
                                ContentFragment.newInstance(
                                    item.menuItemHeader.title,
                                    currentUrl,
                                    item.collection?.firstOrNull()?.collectionHeader?.id,
                                    true,
                                    item.menuItemHeader.disable_pull_to_refresh
                                )
                            )
                        }
                    }
                }
                "MARKET_PLACE" -> {
                    // Market place ids are read from the DAO at click time and passed to the list
                    // screen.
                    val marketPlaceIds = DatabaseHandler.getDB().marketPlaceDao().getAllMarketPlaceIdsAsync()
                    (activity as MainActivity).addChildFragment(MarketPlaceListFragment.newInstance(marketPlaceIds, item.menuItemHeader.title, true))
                }
                "ROOMS" -> {
                    // Rooms held by SyncManager are used when present. If that list is null or
                    // empty, the non-deleted rooms stored in the database are used instead.
                    val roomList = SyncManager.getRoomList()
                    val rooms : ArrayList<AgendaItemRoom>
                    if(!roomList.isNullOrEmpty()){
                        rooms = ArrayList(roomList)
                    } else {
                        rooms = ArrayList(DatabaseHandler.getDB().roomDao().getAllNonDeletedRoomsAsync())
                    }
                    (activity as MainActivity).addChildFragment(RoomsFragment.newInstance(rooms,item.menuItemHeader.title,item.menuItemHeader.headerImg, addToBackStack = true))
                }
            }
            // Runs for every click, including branches that opened nothing.
            logEvent(item.menuItemHeader.id,item.menuItemHeader.title)
        }
        return view
    }
    private fun logEvent(id:Long, title:String){
        Log.d(javaClass.simpleName,"Logging event")
        val event = getString(R.string.fa_menuItem_selected)

        // Position is the index among all stored menu items sorted by position, not the row in
        // this list. For example, the item with the third-lowest position logs 2. It stays -1 when
        // the id is not found.
        val menuItemList = DatabaseHandler.getDB().menuItemDao().getAllMenuItemsAsync()
        // Stays -1 when the list is empty or no stored item has this id.
        var position = -1L
        if(menuItemList.isNotEmpty()){
            val sortBy = menuItemList.sortedBy { it.menuItemHeader.position }
            // The scan does not stop at a match, so every element with the id is visited.
            for (i in sortBy){
                if(i.menuItemHeader.id==id){
                    position = sortBy.indexOf(i).toLong()
                }
            }
        }
        // Any exception from the cast or from logging is caught and printed, so a failed log does
        // not escape the click listener.
        try{
            (activity as MainActivity).logFirebaseEvent(event,id,title, position)
        } catch (firebaseException: Exception){
            Log.d(javaClass.simpleName,"Failed to log firebase event: ${event}")
            firebaseException.printStackTrace()
        }
    }

    /**
     * Precedence: header URL, then the first content's URL, then the first collection's URL (only
     * for the exact type "collection"). Returns null when none applies.
     */
    private fun urlFromMenuItem(menuItem: MenuItem) : String? {
        var urlFromMenuItem: String? = null
        if (menuItem.menuItemHeader.url != null) {
            urlFromMenuItem = menuItem.menuItemHeader.url
        } else if (menuItem.content !=null && menuItem.content!!.isNotEmpty()){
            urlFromMenuItem = menuItem.content!!.first().contentUrl
        } else if (menuItem.menuItemHeader.type == "collection" && menuItem.collection != null && menuItem.collection!!.isNotEmpty()){
            urlFromMenuItem = menuItem.collection!!.first().collectionHeader.contentCollectionUrl
        }
        return urlFromMenuItem
    }

    private fun getCurrentUrl(context: Context) : String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val fallbackUrl = MainActivity.BASE_URL
        val currentUrlFromSharedPrefs = preferences.getString("current_host_url","")!!
        val baseUrl = if(currentUrlFromSharedPrefs=="") fallbackUrl else currentUrlFromSharedPrefs
        val flavorUrl = SyncManager.getFlavorUrl(context)
        val currentUrl = baseUrl+flavorUrl+"/"
        return currentUrl
    }

    override fun onResume() {
        Log.d(javaClass.simpleName, "onResume")
        // A set flag means new data has arrived. The toolbar is restyled and the flag is cleared,
        // so this happens once per time the flag is set.
        val updateToolbarStyle = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(PreferenceHelper.NEW_DATA_KEY,false)
        if(updateToolbarStyle){
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        // Runs on every resume, so a target id stored while the fragment was paused is handled
        // when it returns.
        navigateToMenuItemIdFromArguments()
        super.onResume()
    }
    private fun navigateToMenuItemIdFromArguments(){
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        navigateToId = sharedPrefs.getLong(NAVIGATE_TO_ID,-1)
        if(navigateToId != -1L){
            Log.d(javaClass.simpleName,"navigateToMenuItemId: ${navigateToId}")
            // The result is compared with -1 below, which the code treats as "not in this list".
            // An id that is not found stays stored and is tried again on the next resume.
            val position = listAdapter.getItemPositionByMenuItemId(navigateToId)
            val listView = requireView().findViewById<ListView>(R.id.moreMenuListView)
            Log.d(javaClass.simpleName,"Navigate To MenuItemFromArguments")
            Log.d(javaClass.simpleName,"position: ${position}")
            if(position != -1 && getView()!=null && listView.adapter!=null){
                val listViewAdapter = listView.adapter
                // Cleared before the click is scheduled, so a later resume does not navigate to
                // the same item again.
                sharedPrefs.edit().putLong(NAVIGATE_TO_ID,-1).apply()
                var cellView : View? = null
                try{
                    // The cell is built only to check that the adapter can produce it. If this
                    // throws, no click is performed.
                    cellView = listViewAdapter.getView(position, null, listView)
                } catch (e:Exception){
                    e.printStackTrace()
                    Log.d(javaClass.simpleName,"cellView == null")
                }
                var resetArgumentRunnable : Runnable? = null
                if(cellView!=null){
                    // The click is posted to the list view's queue, so it runs after onResume has
                    // returned. performItemClick calls the item click listener set in
                    // onCreateView.
                    resetArgumentRunnable = Runnable {
                        listView.performItemClick(
                            listView.adapter.getView(position, null, listView),
                            position,
                            listView.getItemIdAtPosition(position)
                        )

                    }
                    listView.post(resetArgumentRunnable)
                }
            }
        }
        else {
            Log.d(TAG, "noNavigationTarget - show 'more' menuItem list")
        }

    }
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Detaches every child of the fragment view's parent before deregistering the styling
        // callback.
        if(view!=null){
            (view?.parent as ViewGroup).removeAllViews()
        }
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    /**
     * On success the toolbar is restyled, but only while the fragment has both an activity and a
     * view, since the callback can fire outside that window.
     */
    override fun onStylingSyncSucess(
        call: Call<List<Styling>>,
        response: Response<List<Styling>>
    ) {
        if(activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

    /**
     * On failure the toolbar is restyled the same way as on success, under the same
     * attached-with-view condition.
     */
    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if(activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

}
