/*
 * Shows a two-column grid of content objects, either as a plain content list or as an agenda list
 * whose header shows an agenda item's name, times and first room. newInstance turns the list and
 * agenda item into Gson JSON inside the fragment arguments. onCreateView reads the list type and
 * decodes the JSON again, filtering it to published, undeleted content before handing it to a
 * ContentListAdapter. Item clicks open a ContentFragment as a child of MainActivity. onResume
 * restyles the toolbar after new data, logs an analytics event and replays a pending deep-link id
 * by clicking the matching item. The fragment registers for styling sync callbacks in onCreate and
 * deregisters in onDestroy.
 */
package at.fenvaria.eventbert.ui

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.blog.BlogListViewAdapter
import at.fenvaria.eventbert.util.content.ContentListAdapter
import at.fenvaria.eventbert.util.content.ContentObjectUtil

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat

import retrofit2.Call
import retrofit2.Response

class ContentListFragment : Fragment(), StylingSyncCallback {

    val TAG = ContentListFragment::class.java.simpleName

    companion object {
        const val NAVIGATE_TO_ID = "navigate_to_id"
        /**
         * A TypeToken keeps the generic element type, which Gson needs to rebuild a
         * List<ContentObject> because the type is erased at runtime.
         */
        val CONTEN_LIST_TYPE = object : TypeToken<List<ContentObject>?>() {}.type
        val AGENDA_ITEM_TYPE = object : TypeToken<AgendaItem>() {}.type
        val AGENDA_ITEM = "agenda_item"
        val CONTENT_LIST = "content_list"
        val LIST_TYPE = "list_type"
        val TITLE = "title"
        val DISABLE_SWIPE_TO_REFRESH = "disable_swipe_to_refresh"
        val FRAGMENT_BACK = "showBackButton"
        val HEADER_IMAGE = "header_image"
        val TIME_FORMAT = "HH:mm"
        val BLOG_HEADER_DATE_FORMAT = "dd.MMMM.yyyy"

        /**
         * Every value goes into the arguments Bundle as a string, int or boolean, with both
         * objects stored as JSON, so the fragment can be rebuilt from its arguments alone. A null
         * fragmentBack is stored as false.
         */
        fun newInstance(
            contentList: ArrayList<ContentObject>, agendaItem: AgendaItem?,
            headerImage: String?, title: String?, type: ListType, fragmentBack: Boolean?,
            disableSwipeToRefresh: Boolean
        ): ContentListFragment {

            val fragment = ContentListFragment()
            val args = Bundle()
            val gson = Gson()
            val contentListJson = gson.toJson(contentList)
            val agendaItemJson = gson.toJson(agendaItem)
            args.putString(CONTENT_LIST, contentListJson)
            args.putString(AGENDA_ITEM, agendaItemJson)
            // Only the ordinal is stored, and onCreateView compares against ordinals, so
            // reordering ListType changes how existing arguments are read.
            args.putInt(LIST_TYPE, type.ordinal)
            args.putString(TITLE, title)
            args.putString(HEADER_IMAGE, headerImage)
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            args.putBoolean(DISABLE_SWIPE_TO_REFRESH, disableSwipeToRefresh)
            fragment.arguments = args
            return fragment
        }

        enum class ListType {
            DEFAULT, AGENDA_LIST, BLOG_LIST
        }

    }

    /**
     * Set only by the agenda branch of onCreateView before getAgendaListView runs, because that
     * method reads it to fill the header.
     */
    var agendaItem: AgendaItem? = null

    lateinit var listAdapter: ContentListAdapter

    lateinit var toolbar: Toolbar

    /**
     * Copied from the arguments in onCreateView and passed on unchanged to every ContentFragment
     * opened from this list.
     */
    var disableSwipeToRefresh = false

    /**
     * Initialized only by getContentListView, so an agenda-list instance leaves it unset.
     * navigateToContentItemIdFromArguments checks isInitialized before using it.
     */
    lateinit var contentListAdapter: ContentListAdapter

    /**
     * Initialized only by getAgendaListView, and read by agendaListItemClickListener.
     */
    lateinit var agendaListAdapter: ContentListAdapter

    lateinit var blogListAdapter : BlogListViewAdapter


    override fun
            onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registration happens before any view exists and lasts until onDestroy, so styling
        // callbacks can arrive while view is null. Both callbacks guard against that case.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Bundle.getInt returns 0 for a missing key, and 0 is DEFAULT's ordinal, so a missing type
        // falls back to the plain content list.
        val listType : Int = arguments?.getInt(LIST_TYPE) ?: ListType.DEFAULT.ordinal

        Log.d(TAG, "onCreateView")

        // Read before the null check so the field is reset to false when no arguments exist.
        disableSwipeToRefresh = arguments?.getBoolean(DISABLE_SWIPE_TO_REFRESH, false) ?: false

        if(arguments == null){
            return null
        }

        var listView: View? = null
        if (listType == ListType.DEFAULT.ordinal) {
            listView = getContentListView(requireArguments(), inflater, container)
        } else if (listType == ListType.AGENDA_LIST.ordinal) {
            val gson = Gson()
            // The agenda item is decoded here, ahead of getAgendaListView, because the header code
            // there reads the agendaItem field rather than the Bundle.
            val json = arguments?.getString(AGENDA_ITEM)
            if(json != null) {
                agendaItem = gson.fromJson(json, AGENDA_ITEM_TYPE)
            }
            listView = getAgendaListView(requireArguments(), inflater, container)
        }

        return listView
    }

    private fun getContentListView(
        args: Bundle, inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val rootView = inflater.inflate(R.layout.content_agenda_list, container, false)

        val title = args.getString(TITLE)

        toolbar = rootView.findViewById(R.id.toolbar)

        // The cast throws when the host is not a MainActivity. The error is only printed, and the
        // toolbar title below is still set.
        try {
            (activity as MainActivity).setToolbarStyle(toolbar, title)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        toolbar.title = title

        val contentListJson: String? = args.getString(CONTENT_LIST)
        val gson = Gson()
        // Requires the CONTENT_LIST argument: if its JSON is missing or decodes to null, the !!
        // below throws.
        var contentList: ArrayList<ContentObject>? = gson.fromJson(contentListJson, CONTEN_LIST_TYPE)
        contentList =
            ContentObjectUtil.getPublishedUndeletedContent(contentList!!)
        val headerImage = args.getString(HEADER_IMAGE)
        val headerTitle = title


        if (args.getBoolean(FRAGMENT_BACK)) {
            val backIcon =
                ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)


            // The tint is applied only after a styling sync has loaded. On API 29 and later
            // BlendModeColorFilter is used, and earlier releases use the PorterDuff overload.
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse.
            if(SyncManager.styling != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backIcon?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        BlendMode.SRC_ATOP
                    )
                } else {
                    backIcon?.setColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }

            toolbar.navigationIcon = backIcon
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        val headerImageView = rootView.findViewById<ImageView>(R.id.headerImage)

        Log.d(TAG, "Loading Header")
        // The result is either a URL string or a drawable resource id, and Glide's load accepts
        // both.
        val headerImageId = getContentListHeaderDrawableId(headerImage)
        Glide.with(requireContext()).load(headerImageId).centerCrop().into(headerImageView)
        headerImageView.visibility = View.VISIBLE

        rootView.findViewById<TextView>(R.id.headerTitle)?.let {
            it.text = headerTitle
        }


        // The plain content list has no time or place, so these two header rows are hidden. The
        // agenda layout keeps them.
        rootView.findViewById<RelativeLayout>(R.id.headerTimeLayout)?.let {
            it.visibility = View.GONE
        }

        rootView.findViewById<RelativeLayout>(R.id.headerLocationLayout)?.let {
            it.visibility = View.GONE
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.agendaListRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.addItemDecoration(
            ContentListAdapter.ContentListItemDecoration(
                14
            )
        )
        contentListAdapter = ContentListAdapter(contentList!!, requireContext())
        contentListAdapter.setHasStableIds(true)
        contentListAdapter.setItemClickListener(contentListItemClickListener)
        recyclerView.adapter = contentListAdapter

        return rootView
    }

    // Returns the image URL, or the bundled header drawable id when no URL is given
    fun getContentListHeaderDrawableId(headerImg: String?) : Any {
        val fallbackId = R.drawable.agenda_list_header_image
        // isNullOrEmpty covers both null and "", so either one gives the bundled drawable. Any
        // other string, even whitespace only, is returned unchanged and treated as a URL.
        if(headerImg.isNullOrEmpty()){
            return fallbackId
        }
        return headerImg
    }

    private fun getAgendaListView(
        args: Bundle, inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val rootView = inflater.inflate(R.layout.content_agenda_list, container, false)

        val title = args.getString(TITLE)

        // Unlike getContentListView, this cast is not wrapped in try/catch, so a host other than
        // MainActivity makes building the agenda view throw.
        toolbar = rootView.findViewById(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)

        val headerImage = args.getString(HEADER_IMAGE)

        toolbar.title = title

        if (args.getBoolean(FRAGMENT_BACK)) {

            val backIcon =
                ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)


            if(SyncManager.styling != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backIcon?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        BlendMode.SRC_ATOP
                    )
                } else {
                    backIcon?.setColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }

            toolbar.navigationIcon = backIcon
            toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        val contentListJson: String? = args.getString(CONTENT_LIST)
        val gson = Gson()
        var contentList: ArrayList<ContentObject>? = gson.fromJson(contentListJson, CONTEN_LIST_TYPE)
        contentList =
            ContentObjectUtil.getPublishedUndeletedContent(contentList!!)

        var dateFormat: SimpleDateFormat?

        dateFormat = SimpleDateFormat(TIME_FORMAT)

        // True only when rooms is non-null and empty. With null rooms this is false, the else
        // branch yields null through the safe calls, and the location text ends up null. With one
        // or more rooms, only the first room's header title is shown.
        val noRooms = agendaItem?.rooms?.isEmpty() == true

        val headerLocatiom = if (noRooms) {
            ""
        } else {
            agendaItem?.rooms?.first()?.agendaItemRoomHeader?.title
        }

        rootView.findViewById<TextView>(R.id.headerTitle)?.let {
            it.text = agendaItem?.agendaItemHeader?.name
        }




        // Builds text such as "09:00 Uhr - 10:30 Uhr". The !! operators require agendaItem, its
        // header and both start and end times to be present, or this throws.
        rootView.findViewById<TextView>(R.id.headerTimeText)?.let {
            it.text = "" + dateFormat.format(agendaItem?.agendaItemHeader?.startTime?.time!!) +
                    " Uhr" + " - "+
                    dateFormat.format(agendaItem?.agendaItemHeader?.endTime?.time!!) + " Uhr"
        }



        rootView.findViewById<TextView>(R.id.headerLocationText)?.let {
            it.text = headerLocatiom
        }



        val headerImageView = rootView.findViewById<ImageView>(R.id.headerImage)
        val headerImageId = getContentListHeaderDrawableId(headerImage)
        Glide.with(requireContext()).load(headerImageId).centerCrop().into(headerImageView)

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.agendaListRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.addItemDecoration(
            ContentListAdapter.ContentListItemDecoration(
                14
            )
        )
        // Stable ids let RecyclerView match items by getItemId across updates. They rely on the
        // adapter returning a fixed id per item.
        agendaListAdapter = ContentListAdapter(contentList!!, requireContext())
        agendaListAdapter.setHasStableIds(true)
        agendaListAdapter.setItemClickListener(agendaListItemClickListener)
        recyclerView.adapter = agendaListAdapter


        return rootView
    }

    override fun onResume() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val newData = prefs.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)

        // The new-data preference flag is cleared right after restyling, so each time the flag is
        // set the toolbar is restyled on one resume only.
        if(newData){
            (activity as MainActivity).setToolbarStyle(toolbar)

            PreferenceHelper.removeNewDataFlag(requireContext())
        }


        // Elvis binds tighter than ==, so this reads as (type ?: DEFAULT) == DEFAULT. Missing
        // arguments therefore count as the plain list, and agenda lists log nothing.
        if(arguments?.getInt(LIST_TYPE) ?: ListType.DEFAULT.ordinal == ListType.DEFAULT.ordinal){
            val event = getString(R.string.fa_content_List_opened)

            try {
                Log.d(TAG, "logging event")
                (activity as MainActivity).logFirebaseEvent(event)

            } catch (ex: Exception) {
                Log.d(TAG, "Failed to log firebase event: $event")
                ex.printStackTrace()
            }
        }

        // Runs on every resume, so a deep-link id stored while this fragment was paused is still
        // handled when it returns.
        navigateToContentItemIdFromArguments()

        super.onResume()
    }


    private fun navigateToContentItemIdFromArguments(){
        // -1L stands for no pending id. If the id matches no item, the position is -1 and the id
        // is kept, so a later list that contains it can still use it.
        val contentId = DeepLinkParser.getContentNavigationId(requireContext())

        Log.d(TAG,"navigateToContentItemIdFromArguments: $contentId")
        // Only the plain content list has contentListAdapter; an agenda list leaves the id pending.
        if(contentId != -1L && ::contentListAdapter.isInitialized){
           val clickOnPosition =  contentListAdapter.getItemPositionByContentId(contentId)

           val recyclerView = requireView().findViewById<RecyclerView>(R.id.agendaListRecyclerView)


           if(clickOnPosition != -1 && recyclerView?.adapter != null){
               // The id is cleared before the click so a later resume does not open the same item
               // again.
               DeepLinkParser.clearContentNavigationId(requireContext())

               Log.d(TAG, "clickOnPosition: $clickOnPosition")
               try {
                   // post delays the lookup until after the pending layout pass, when view holders
                   // have been bound. findViewHolderForAdapterPosition returns null for a position
                   // that is not laid out, and then no click happens.
                   recyclerView.post {
                       val viewHolder = recyclerView.findViewHolderForAdapterPosition(clickOnPosition)
                       viewHolder?.itemView?.performClick()
                   }
                   }catch (e : Exception){
                   e.printStackTrace()
               }

           }
        }


    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so SyncManager holds no reference to this
        // fragment after it is destroyed.
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    /**
     * pos indexes contentListAdapter. The item's title and contentUrl are used to push a
     * ContentFragment as a child through MainActivity, together with this fragment's
     * disableSwipeToRefresh value.
     */
    val contentListItemClickListener: ContentListAdapter.ContentListItemClickListener = object: ContentListAdapter.ContentListItemClickListener {
        override fun onItemClick(view: View, pos: Int) {

            val item = contentListAdapter.getItem(pos)
            val contentUrl = item.contentUrl
            (activity as MainActivity).addChildFragment(
                ContentFragment.newInstance(
                    item.title,
                    contentUrl,
                    null, true, disableSwipeToRefresh
                )
            )

        }
    }

    val blogListItemCLickListener : BlogListViewAdapter.BlogListItemClickListener = object: BlogListViewAdapter.BlogListItemClickListener {
        override fun onItemClick(view: View, pos: Int) {

            val item = blogListAdapter.getItem(pos)
            val contentUrl = item.contentUrl
            (activity as MainActivity).addChildFragment(
                ContentFragment.newInstance(
                    item.title,
                    contentUrl,
                    null, true, disableSwipeToRefresh
                )
            )

        }
    }

    /**
     * Same as contentListItemClickListener, but it reads items from agendaListAdapter, which is
     * the one attached in agenda mode.
     */
    val agendaListItemClickListener: ContentListAdapter.ContentListItemClickListener =
        object : ContentListAdapter.ContentListItemClickListener {
            override fun onItemClick(view: View, pos: Int) {

                val item = agendaListAdapter.getItem(pos)
                val contentUrl = item.contentUrl
                (activity as MainActivity).addChildFragment(
                    ContentFragment.newInstance(
                        item.title,
                        contentUrl,
                        null, true, disableSwipeToRefresh
                    )
                )

            }
        }

    /**
     * Runs when styling has synced and reapplies the toolbar style. The guard skips fragments that
     * are detached or have no view, since registration lasts from onCreate to onDestroy.
     */
    override fun onStylingSyncSucess(
        call: Call<List<Styling>>,
        response: Response<List<Styling>>
    ) {
        if(activity == null || view == null){
            return
        }
       (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
    }

    /**
     * A failed sync also restyles the toolbar, using whatever styling SyncManager already holds,
     * and applies the same view guard.
     */
    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if(activity == null || view == null){
            return
        }
        (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
    }


}
