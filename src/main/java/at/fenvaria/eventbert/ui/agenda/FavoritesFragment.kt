package at.fenvaria.eventbert.ui.agenda

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.favorites.FavouriteSectionListAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import retrofit2.Call
import retrofit2.Response

/**
 * Fragment responsible for displaying the list of favourites a user has saved.
 * List is displayed in a grouped way by days and also includes tutorial slides when there
 * are no favourites.
 * The listview is adapted by [FavouriteSectionListAdapter]
 *
 * @see [FavoriteUtils]
 * @see [FavouriteSectionListAdapter]
 * @see [Favorite]
 * */
class FavoritesFragment : Fragment(), StylingSyncCallback {

    var selectedItemCount = 0
    var handler = Handler(Looper.getMainLooper())
    lateinit var listView: ListView
    lateinit var adapter: FavouriteSectionListAdapter
    lateinit var toolbar: Toolbar

    companion object {
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        val SECTION_HEADER_DATE_FORMAT="EEEE, dd. MMMM yyyy"
        val CELL_DATE_FORMAT="HH:mm"

        fun newInstance(title: String?, fragmentBack: Boolean?) =
            FavoritesFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    // A null fragmentBack is stored as false.
                    putBoolean(FRAGMENT_BACK, fragmentBack==true)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(this::class.java.simpleName, "onCreate")
        // Paired with deregisterStylingCallback in onDestroy, so sync callbacks can arrive while
        // the fragment has no view.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    /**Inflates the layout [R.layout.favorites_fragment] with the establishes the list view with
     * the favourites the user has saved.
     * It loads all [Favorite] talks from [FavoriteUtils.loadFavorites]
     * sorts them and formats to list grouped by days and each item reacts to the click on the
     * referenced content.
     *
     * @see [getFavouriteListWithHeaders]
     * @see [Favorite]
     * @see [hideTutorial]
     * @see [showFavoriteTutorial]
     * @see [FavouriteSectionListAdapter]
     * */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.favorites_fragment, container, false)
        val favoriteList = FavoriteUtils.loadFavorites(requireContext())
        // A null or empty list shows the tutorial. The adapter below is only built when the list
        // is non-null.
        if (favoriteList==null || favoriteList.isEmpty()){
            showFavoriteTutorial(view)
        } else {
            hideTutorial(view)
        }
        val title = requireArguments().getString(TITLE)!!
        toolbar = view.findViewById(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)
        val showBackButton = requireArguments().getBoolean(FRAGMENT_BACK)
        if (showBackButton){
            val navIcon = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null){
                // BlendModeColorFilter needs API 29. Older versions fall back to the PorterDuff
                // overload. Color.parseColor throws if navBarTintColor is not a parsable colour
                // string.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    navIcon?.colorFilter = BlendModeColorFilter(Color.parseColor(
                        SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP)
                }else{
                    navIcon?.setColorFilter(Color.parseColor(
                        SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP)
                }
            }
            toolbar.navigationIcon = navIcon
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }
        listView = view.findViewById(R.id.favoriteListView)
        val markAsReadButton = view.findViewById<Button?>(R.id.mark_as_read)
        markAsReadButton?.setOnClickListener {
            // Marks every favourite as read, then rebuilds the list so the per-row update markers
            // disappear too.
            FavoriteUtils.setAllFavoriteChangesToRead(requireContext())
            markAsReadButton.visibility = View.GONE
            updateListView()
        }
        if (favoriteList != null) {
            var sortedList=favoriteList.toMutableList()
            // The grouping relies on this order: getFavouriteListWithHeaders opens a section only
            // when it sees a later start time, so the list must be sorted before it is passed in.
            sortedList.sort()
            val listWithHeaders = getFavouriteListWithHeaders(sortedList)
            adapter = FavouriteSectionListAdapter(requireContext(), listWithHeaders, this)
            listView.adapter =adapter
            var containsUpdatedFavs = false
            for (favorite in favoriteList){
                if (favorite.favoriteHeader?.wasUpdated==true){
                    containsUpdatedFavs = true
                }
            }
            // The mark-as-read button is shown only while at least one favourite is flagged as
            // updated.
            if (containsUpdatedFavs){
                markAsReadButton?.visibility = View.VISIBLE
            }else{
                markAsReadButton?.visibility = View.GONE
            }
            listView.setOnItemClickListener { adapterView, view, i, l ->
                if (adapter.getItemViewType(i) == FavouriteSectionListAdapter.RowType.LIST_ITEM.ordinal){
                    val favListItem = adapter.getItem(i) as FavouriteSectionItem
                    val agendaItem = SyncManager.getAgendaItemById(favListItem.agendaItemId)
                    // search for favorite and reset updates when clicked
                    for( favorite in favoriteList) {
                        if (favListItem.agendaItemId == favorite.agendaItemHeader?.id &&
                            favListItem.contentId == favorite.content?.id) {
                            favorite.favoriteHeader?.wasUpdated = false
                            favListItem.wasUpdated = false
                            FavoriteUtils.saveFavorite(favorite)
                            break
                        }
                    }
                    // With more than one content, only the content whose id matches the clicked
                    // row is opened. Otherwise the first content is opened.
                    if (agendaItem?.content!=null && agendaItem.content!!.size>1 ){
                        for (content in agendaItem.content!!){
                            if (content.id == favListItem.contentId){
                                (activity as MainActivity).addChildFragment(
                                    ContentFragment.newInstance(agendaItem.agendaItemHeader.name,
                                        content.contentUrl, null, true, false)
                                )
                            }
                        }
                    }else if(agendaItem?.content != null){
                        (activity as MainActivity).addChildFragment(
                            ContentFragment.newInstance(agendaItem.agendaItemHeader.name,
                                agendaItem.content!![0].contentUrl, null, true, false)
                        )
                    }
                }
            }
        }
        return view
    }
    /**transforms the given favorite list in a [FavouriteListItem] typed list. It adds
     * [FavouriteSectionHeader]s as grouping separator by day to the
     * [FavouriteSectionItem]s for the related favourite. Thereby adds to each entry additional
     * details like rooms and the content name. For this it loads the agenda item with its rooms from
     * [DatabaseHandler.getAgendaItemWithRoomsById] by referenced item of the [Favorite].
     *
     * @param mutableList the list of [Favorite]s needs to be transformed
     * @return [FavouriteListItem] list with the grouped items (header, talks) related
     * to the given list of [Favorite]s
     * */
    // for multiple elements per day add first timestamp, while second has no time and is on same day
    fun getFavouriteListWithHeaders(mutableList: List<Favorite>): List<FavouriteListItem>{
        var latestTimestamp: Calendar? = null
        // Both formats use the device locale, so day and month names follow the system language.
        val sectionHeaderDateFormat = SimpleDateFormat(SECTION_HEADER_DATE_FORMAT, Locale.getDefault())
        val cellDateFormat = SimpleDateFormat(CELL_DATE_FORMAT, Locale.getDefault())
        val displayList= mutableListOf<FavouriteListItem>()
        for (singleFav in mutableList) {
            // add sectionHeader if we detect next day; favourites without a start time open none
            if ((latestTimestamp == null && singleFav.agendaItemHeader?.startTime != null) || nextDailyHeader(latestTimestamp,
                    singleFav.agendaItemHeader?.startTime)
            ) {
                // latestTimestamp moves only when a header is added, so each item is measured
                // against the first item of its section, not against the item just before it.
                latestTimestamp = singleFav.agendaItemHeader?.startTime
                val sectionHeader = sectionHeaderDateFormat.format(latestTimestamp!!.time)
                displayList.add(FavouriteSectionHeader(sectionHeader))
            }
            var room: String =""
            val agendaItemWithRooms: AgendaItem? = DatabaseHandler.getAgendaItemWithRoomsById(
                singleFav.agendaItemHeader!!.id, requireContext())
            if (agendaItemWithRooms?.rooms.isNullOrEmpty()){
                room = ""
            }else{
                // Only the first room is shown. A missing or empty room list gives an empty
                // string.
                room = agendaItemWithRooms?.rooms?.first()?.agendaItemRoomHeader?.title ?: ""
            }
            // A favourite with content is labelled by the content title, otherwise by the agenda
            // item name.
            val contentName = if (singleFav.content != null) {
                singleFav.content?.title
            } else {
                singleFav.agendaItemHeader?.name
            }
            val formattedTime = singleFav.agendaItemHeader?.startTime?.time?.let { time ->
                cellDateFormat.format(time)
            } ?: ""
            // Requires a non-null agenda item id and wasUpdated on every favourite; a null in
            // either throws here. The content id comes from the favourite's own header.
            displayList.add(FavouriteSectionItem(contentName, room, formattedTime, singleFav.agendaItemHeader!!.id, singleFav.favoriteHeader!!.contentId, agendaItemWithRooms, singleFav.favoriteHeader?.wasUpdated!!))
        }
        return displayList
    }
    /**Compares two dates if they are the same day or different days.
     *
     * @param date1 the first date
     * @param date2 second date to compare
     * @return true if dates are on different days
     * */
    private fun nextDailyHeader(date1: Calendar?, date2: Calendar?): Boolean {
        // A new header is due when date2 falls on another calendar day than date1. A null on
        // either side gives false.
        var isDiffDay = false;
        if (date2 != null && date1 != null) {
            isDiffDay = date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR) || date1.get(Calendar.DAY_OF_YEAR) != date2.get(Calendar.DAY_OF_YEAR)
        }
        return isDiffDay
    }

    fun showFavoriteTutorial(rootView: View?){
        if(rootView==null){
            return
        }
        val listView = rootView.findViewById<ListView>(R.id.favoriteListView)
        listView.visibility=View.GONE
        val placeHolderText = rootView.findViewById<RelativeLayout>(R.id.placeholderText)
        placeHolderText.visibility=View.VISIBLE
        val image = rootView.findViewById<ImageView>(R.id.fav_tutorial_image)
        val text= rootView.findViewById<TextView>(R.id.fav_tutorial_text)
        // The step index lives in the closure, so each run shows one slide and advances 0, 1, 2,
        // back to 0. The first slide posts at once, then one slide follows every 3000 ms until the
        // handler's callbacks are removed.
        var i = 0
        handler.postDelayed(object : Runnable {
            override fun run() {
                when(i){
                    0 ->{
                        image.setImageDrawable(context?.getDrawable(R.drawable.tutorial_fav_1))
                        text.text = getString(R.string.favorite_tutorial_1)
                        i += 1
                    }
                    1 ->{
                        image.setImageDrawable(context?.getDrawable(R.drawable.tutorial_fav_2))
                        text.text = getString(R.string.favorite_tutorial_2)
                        i += 1
                    }
                    2 ->{
                        image.setImageDrawable(context?.getDrawable(R.drawable.tutorial_fav_3))
                        text.text = getString(R.string.favorite_tutorial_3)
                        i = 0
                    }
                }
                handler.postDelayed(this, 3000)
            }
        }, 0)
    }

    fun hideTutorial(rootView: View?){
        // Clears every pending runnable on this handler, which stops the slide loop. It runs
        // before the null check, so the loop stops even when no view is given.
        handler.removeCallbacksAndMessages(null)
        if(rootView==null){
            return
        }
        val placeHolderText = rootView.findViewById<RelativeLayout>(R.id.placeholderText)
        placeHolderText.visibility=View.GONE
        val listView = rootView.findViewById<ListView>(R.id.favoriteListView)
        listView.visibility=View.VISIBLE
    }

    private fun resetItemClickListener(){
        if(this::listView.isInitialized){
            listView.onItemClickListener = null
        }
    }

    /**
     * handle new toolbar style when resumed due to update
     * and remove new data update
     */
    override fun onResume() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val newData = prefs.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        // The toolbar is restyled once per new-data flag. The flag is then removed so later
        // resumes skip this step.
        if(newData){
            (activity as MainActivity).setToolbarStyle(toolbar)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        super.onResume()
    }

    override fun onPause() {
        // Stops the tutorial loop while the fragment is not visible.
        handler.removeCallbacksAndMessages(null)
        selectedItemCount = 0
        super.onPause()
    }

    override fun onDestroy() {
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    /**
     * This just handles new styling data
     */
    override fun onStylingSyncSucess(
        call: Call<List<Styling>>,
        response: Response<List<Styling>>
    ) {
        // The sync callback can fire after the fragment is detached or its view destroyed. Both
        // checks keep it from touching a missing toolbar.
        if(activity != null && view != null){
            val mainActivity = activity as MainActivity
            val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
            mainActivity.setToolbarStyle(toolbar!!)
        }
    }

    /**
     * This just handles new styling data
     */
    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if(activity != null && view != null){
            val mainActivity = activity as MainActivity
            val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
            mainActivity.setToolbarStyle(toolbar!!)
        }
    }
    /**Reloads all the persisted [Favorite]s from [FavoriteUtils] and sets a new
     * [FavouriteSectionListAdapter] with the formatted data
     * */
    fun updateListView(){
        val favoriteList = FavoriteUtils.loadFavorites(requireContext())
        if (favoriteList != null) {
            var containsUpdatedFavs = false
            for (favorite in favoriteList){
                if (favorite.favoriteHeader?.wasUpdated==true){
                    containsUpdatedFavs = true
                }
            }
            if (containsUpdatedFavs){
                view?.findViewById<AppCompatButton>(R.id.mark_as_read)?.visibility = View.VISIBLE
            }else{
                view?.findViewById<AppCompatButton>(R.id.mark_as_read)?.visibility = View.GONE
            }
            var sortedList=favoriteList.toMutableList()
            sortedList.sort()
            val listWithHeaders = getFavouriteListWithHeaders(sortedList)
            adapter = FavouriteSectionListAdapter(requireContext(), listWithHeaders, this)
            listView.adapter =adapter
        }
        if (favoriteList==null || favoriteList.isEmpty()){
            showFavoriteTutorial(view)
        }
    }
}
