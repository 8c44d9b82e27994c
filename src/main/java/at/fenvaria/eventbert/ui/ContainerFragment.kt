/*
 * Hosts a single child screen inside a fragment and picks that screen from a class-name string in
 * its arguments. The companion's newInstance overloads pack a title, a menu item id, that class
 * name and per-screen payloads (often JSON made by Gson) into the argument Bundle. onViewCreated
 * reads these arguments and either builds the matching child and passes it to showFragment, or,
 * when RESUME_WITH_STATE is true, looks up the child already restored in R.id.container_fragment.
 * showFragment replaces the container's content, adding a tagged back stack entry when key is
 * non-empty, while a back stack listener keeps count in step for the next tag. onBackPressed
 * forwards to the child, and onDestroy detaches the listener and drops the child reference.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.agenda.AgendaTabContainerFragment
import at.fenvaria.eventbert.ui.agenda.FavoritesFragmentCompose
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.ui.timeline.TimelineFragmentCompose
import at.fenvaria.eventbert.util.OnBackPressed
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale

class ContainerFragment : Fragment() {

    /**
     * Built from the runtime class, so a subclass would log under its own name.
     */
    val TAG = this.javaClass.simpleName

    /**
     * Filled from the KEY argument in onViewCreated, or "" when absent. An empty key makes
     * showFragment replace without a back stack entry; a non-empty key makes it add tagged back
     * stack entries. The menu-item factories store menuItemId.toString(), e.g. "42", while the
     * quiz factory that takes no menu item id stores no KEY.
     */
    private var key: String = ""
    /**
     * Mirrors childFragmentManager.backStackEntryCount and feeds the tag key + (count + 1). With
     * key "42" and count 0 the next tag is "421", with count 2 it is "423".
     */
    private var count: Int = 0
    /**
     * Holds a simple class name; onViewCreated compares it with each screen's simpleName, so a
     * value matching none shows nothing.
     */
    private var fragmentClass: String = ""

    /**
     * Child last shown by showFragment or found on resume. It stays null if the resume lookup or
     * cast fails, which onBackPressed handles by looking it up again.
     */
    var currentFragment: Fragment? = null
    /**
     * Runs after every back stack change, pops included, so the next tag is built from the current
     * depth. showFragment registers it and onDestroy removes it.
     */
    private var backStackChangeListener = FragmentManager.OnBackStackChangedListener {
        count = childFragmentManager.backStackEntryCount
    }

    /**
     * After this, onBackPressed falls back to whatever fragment sits in R.id.container_fragment.
     */
    fun clearCurrentContainerFragment() {
        currentFragment = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A recreated instance starts with count 0, so it is read back from the restored child
        // back stack to keep new tags from reusing numbers already on it.
        if(savedInstanceState != null){
            count = childFragmentManager.backStackEntryCount
        }
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(
            R.layout.container_fragment_layout,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments at all, nothing is shown and key and fragmentClass keep their empty
        // defaults.
        if(arguments != null){
            key = arguments?.getString(KEY) ?: ""
            // FRAGMENT_CLASS is required here; the !! throws NullPointerException if it is absent.
            fragmentClass = arguments?.getString(FRAGMENT_CLASS)!!
            Log.d(TAG, "fragmentClass: $fragmentClass")
            if(fragmentClass == AgendaTabContainerFragment::class.java.simpleName){
                // getBoolean yields false when the key is missing, so a fresh child is built. When
                // true, the FragmentManager has already restored the child into the container, and
                // creating another would stack a duplicate on top of it.
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    showFragment(AgendaTabContainerFragment.newInstance(arguments?.getString(TITLE), false))
                } else {
                    try {
                        // If the container is empty or holds another type, the cast throws, the
                        // catch logs it, and currentFragment keeps its previous value.
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as AgendaTabContainerFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass== MapFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    showFragment(MapFragment.newInstance( false))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as MapFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == ContentListFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                    val title = arguments?.getString(TITLE)
                    val headerImg = arguments?.getString(HEADER_IMAGE)
                    // getBoolean returns false for a missing key, so this is non-null whenever
                    // arguments exist; it is only typed Boolean? because of the ?. call.
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    val listType = arguments?.getString(ContentListFragment.LIST_TYPE)
                    val disableSwipeToRefresh: Boolean = arguments?.getBoolean(DISABLE_SWIPE_TO_REFRESH, false) ?:  false
                    // CONTENT_LIST holds the JSON written by the content-list factory;
                    // CONTEN_LIST_TYPE gives Gson the element type that erasure would otherwise
                    // lose.
                    val contentList: ArrayList<ContentObject> = Gson().fromJson(arguments?.getString(ContentListFragment.CONTENT_LIST),
                        ContentListFragment.CONTEN_LIST_TYPE)
                    // Both sides are uppercased with Locale.ROOT, so the match ignores case
                    // without depending on device locale rules such as Turkish dotted and dotless
                    // i. A null or unknown list type falls to DEFAULT.
                    val listTypeEnum = when(listType?.toUpperCase(Locale.ROOT)){
                        ContentListFragment.Companion.ListType.AGENDA_LIST.toString().toUpperCase(Locale.ROOT) -> ContentListFragment.Companion.ListType.AGENDA_LIST
                        ContentListFragment.Companion.ListType.BLOG_LIST.toString().toUpperCase(Locale.ROOT) -> ContentListFragment.Companion.ListType.BLOG_LIST
                        else -> ContentListFragment.Companion.ListType.DEFAULT
                    }
                    // The second argument is passed as null on this path.
                    showFragment(ContentListFragment.newInstance(contentList, null, headerImg, title, listTypeEnum, fragmentBack, disableSwipeToRefresh))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as ContentListFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == BlogFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // BLOG_ITEM holds a Long serialized by the blog factory, so 17 is stored as
                    // the text "17" and parsed back to 17L here.
                    val blogId: Long = Gson().fromJson(arguments?.getString(BLOG_ITEM), object : TypeToken<Long>(){}.type)
                    val headerImage = arguments?.getString(HEADER_IMAGE)
                    showFragment(BlogFragment.newInstance(blogId, title, headerImage, fragmentBack))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as BlogFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == BlogListFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // ID_LIST is a JSON array such as "[3,5]", which becomes an ArrayList of 3 and
                    // 5.
                    val idList: ArrayList<Long> = Gson().fromJson(arguments?.getString(ID_LIST), BlogListFragment.BLOG_ID_LIST_TYPE)
                    showFragment(BlogListFragment.newInstance(idList, title, fragmentBack))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as BlogListFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == CalendarListFragment::class.java.simpleName){

                Log.d(TAG, "calendarListFragment state: ${requireArguments().getBoolean(RESUME_WITH_STATE)}")
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    val idList: ArrayList<Long>  = Gson().fromJson(arguments?.getString(ID_LIST), CalendarListFragment.EVENTBERT_CALENDAR_LIST_TYPE)
                    showFragment(CalendarListFragment.newInstance(title, idList, fragmentBack))
                } else {
                    // Declared outside the try so the catch can log what was actually in the
                    // container when the cast fails.
                    var foundFragment: Fragment? = null
                    try {
                        foundFragment = childFragmentManager.findFragmentById(R.id.container_fragment)
                        currentFragment = foundFragment as CalendarListFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment -> $foundFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == QuizFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // QUIZ is required and is passed on still as JSON text; the !! throws if the
                    // argument is missing.
                    val quiz: String = arguments?.getString(QUIZ)!!
                    showFragment(QuizFragment.newInstance(title, quiz, fragmentBack, requireContext()))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as QuizFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == QuizListFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // QUIZ_LIST is required and is forwarded unparsed; the child receives the JSON
                    // string.
                    val quizList: String = arguments?.getString(QUIZ_LIST)!!
                    showFragment(QuizListFragment.newInstance(quizList, title, fragmentBack))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as QuizListFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == CollectionListFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // COLLECTION_LIST is required JSON text and is forwarded unparsed.
                    val collectionList: String = arguments?.getString(COLLECTION_LIST)!!
                    // A menu item without quiz position stores null; CollectionListFragment then
                    // shows the quizzes on top.
                    val quizPosition = arguments?.getString(QUIZ_POSITION)
                    showFragment(CollectionListFragment.newInstance(collectionList, title, quizPosition, fragmentBack))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as CollectionListFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == ContentFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    Log.d(TAG, "getFragment without savedInstanceState")
                    val title = arguments?.getString(TITLE)
                    val url = arguments?.getString(CONTENT_URL)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // getLong yields 0 when the key is missing; the content factory stores -1
                    // instead when its collectionId is null.
                    val collectionId = arguments?.getLong(COLLECTION_ID)
                    val disableSwipeToRefresh: Boolean =
                        arguments?.getBoolean(DISABLE_SWIPE_TO_REFRESH, false) ?:  false
                    val isExternalLink = arguments?.getBoolean(IS_EXTERNAL_LINK)
                    val isBlog: Boolean = arguments?.getBoolean(IS_BLOG, false)!!
                    // url!! throws if CONTENT_URL is missing. The Boolean !! calls cannot fail
                    // while arguments exist, because getBoolean defaults to false.
                    showFragment(ContentFragment.newInstance(title, url!!, collectionId, fragmentBack!!, disableSwipeToRefresh, isExternalLink!!, isBlog))
                } else {
                    Log.d(TAG, "getFragment from savedInstanceState")
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as ContentFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment to containerFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == MarkdownContentFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    // TITLE is required for this screen, while the markdown text may be null.
                    val title = arguments?.getString(TITLE)!!
                    val markdownContent = arguments?.getString(MARKDOWN_CONTENT)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)!!
                    showFragment(MarkdownContentFragment.newInstance(title, markdownContent, fragmentBack))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as MarkdownContentFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment to MarkdownContentFrament")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == SettingsFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    // Settings is always opened with fragmentBack false, whatever FRAGMENT_BACK
                    // says.
                    showFragment(SettingsFragment.newInstance(fragmentBack = false))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as SettingsFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == MoreFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    showFragment(MoreFragment.newInstance())
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as MoreFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == RoomsFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    val headerImg = arguments?.getString(HEADER_IMAGE)
                    val roomList = arrayListOf<AgendaItemRoom>()
                    // Prefers the in-memory room list from SyncManager when it has entries and
                    // otherwise reads the non-deleted rooms from the database. Either source is
                    // copied into a new list, so the child never holds the source list itself.
                    if(SyncManager.roomList != null && SyncManager.roomList!!.isNotEmpty()){
                        roomList.addAll(SyncManager.roomList!!)
                    } else {
                        roomList.addAll(DatabaseHandler.DB.roomDao().getAllNonDeletedRoomsAsync())
                    }
                    // A null fragmentBack becomes false here.
                    showFragment(RoomsFragment.newInstance(roomList, title, headerImg, fragmentBack ?: false))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as RoomsFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == MarketPlaceListFragment::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val gson = Gson()
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // ID_LIST is parsed with ID_LIST_TYPE into a list of ids, the same format the
                    // id-list factory writes.
                    val idList: ArrayList<Long> = gson.fromJson(arguments?.getString(ID_LIST), ID_LIST_TYPE)
                    showFragment(MarketPlaceListFragment.newInstance(idList, title, fragmentBack))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as MarketPlaceListFragment
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment to containerFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == FavoritesFragmentCompose::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    // Title and back flag go straight from the arguments; no payload is needed for
                    // this screen.
                    showFragment(FavoritesFragmentCompose.newInstance(arguments?.getString(TITLE), arguments?.getBoolean(FRAGMENT_BACK)))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as FavoritesFragmentCompose
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            } else if(fragmentClass == TimelineFragmentCompose::class.java.simpleName){
                if(!requireArguments().getBoolean(RESUME_WITH_STATE)){
                    val title = arguments?.getString(TITLE)
                    val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                    // getLong yields 0 for a missing TIMELINE or TIMELINE_TARGET_POSTING, so a
                    // missing target posting arrives as 0.
                    val timelineId: Long = arguments?.getLong(TIMELINE)!!
                    val targetPosting = arguments?.getLong(TIMELINE_TARGET_POSTING)!!
                    showFragment(TimelineFragmentCompose.newInstance(title, timelineId, fragmentBack, targetPosting))
                } else {
                    try {
                        currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment) as TimelineFragmentCompose
                    } catch (e: Exception) {
                        Log.d(TAG, "failed to find and cast currentFragment")
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns the child's own answer when the child implements OnBackPressed, and false when there
     * is no child or it does not implement it, so the caller can apply its default back handling.
     */
    fun onBackPressed(): Boolean {
        Log.d(TAG, "onBackPressed currentFragment: $currentFragment")
        if(currentFragment == null){
            // Covers a cleared reference or a failed resume cast by taking whatever fragment
            // currently sits in the container.
            currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment)
        }
        if(currentFragment != null && currentFragment is OnBackPressed){
            Log.d(TAG, "currentFragment is OnBackPressed")
            if((currentFragment as OnBackPressed).onBackPressed()){
                // end container fragment
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Puts a child into R.id.container_fragment. With an empty key the content is simply swapped;
     * otherwise each call pushes a back stack entry named and tagged key + (count + 1), so back
     * navigation can return to the previous child.
     */
    fun showFragment(fragment: Fragment){
        Log.d(TAG, "showFragment")
        if(key.isEmpty()){
            if(currentFragment != null){
                childFragmentManager.beginTransaction().remove(currentFragment!!)
            }
            // Set before the commit, which runs asynchronously, so onBackPressed already sees the
            // new child.
            currentFragment = fragment
            Log.d(this::class.java.simpleName, "SHOW FRAGMENT key is EMPTY")
            // replace removes whatever the container holds, so no back stack entry is kept on this
            // path.
            childFragmentManager.beginTransaction().replace(
                R.id.container_fragment,
                fragment
            ).commit()
        } else {
            Log.d(this::class.java.simpleName, "SHOW FRAGMENT key is NOT EMPTY")
            currentFragment = fragment
            // unique tag per back stack entry
            fragment.arguments?.putString(KEY, key + (count +1))
            // Tag and back stack name share one value; with key "7" and count 1 both are "72".
            childFragmentManager.beginTransaction().replace(R.id.container_fragment, fragment,key + (count +1)).addToBackStack(key + (count+1)).commit()
            // Registered here rather than at creation, so count is only tracked once a tagged
            // entry has been pushed.
            childFragmentManager.addOnBackStackChangedListener(backStackChangeListener)
        }
        // commit() only schedules the transaction, so this count may not yet include the entry
        // just added.
        Log.d(TAG, "childFragmentManager backstackEntryCount: $count")
    }

    /**
     * Finds the menu item's position among all menu items sorted by menuItemHeader.position, and
     * logs the selection only when that item is found.
     */
    private fun logEvent(){
        // log event to firebase
        Log.d(TAG, "logging Event")
        val event = getString(R.string.fa_menuItem_selected)
        // TITLE defaults to "" and MENU_ITEM_ID to -1 when absent, so the !! calls cannot fail
        // while arguments exist.
        val title = arguments?.getString(TITLE, "")!!
        val menuItemId = arguments?.getLong(MENU_ITEM_ID, -1)!!
        val menuItemIdList = DatabaseHandler.DB.menuItemDao().getAllMenuItemsAsync()
        // Example: header positions 5, 1, 3 for ids a, b, c sort to b, c, a; menuItemId a gives
        // position 2. An empty list or no match gives -1, and nothing is logged.
        val menuItemPosition: Long = if(menuItemIdList.isNotEmpty()){
            val menuItemListSorted = menuItemIdList.sortedBy { it.menuItemHeader.position }
            var index = -1L
            // Each match overwrites index, so if several items shared an id the last one in sorted
            // order would win.
            menuItemListSorted.forEach {
                if(it.menuItemHeader.id == menuItemId){
                    index = menuItemListSorted.indexOf(it).toLong()
                }
            }
            index
        } else {
            -1L
        }
        if(menuItemPosition != -1L){
            // The cast throws if the host activity is not MainActivity or is gone; the catch only
            // logs the failure.
            try {
                (activity as MainActivity).logFirebaseEvent(event, menuItemId, title, menuItemPosition)
            } catch(e: Exception){
                Log.d(TAG, "Failed to log firebase event: $event")
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        // Matches the registration done in showFragment, so the listener and this fragment are not
        // kept alive by the child FragmentManager.
        childFragmentManager.removeOnBackStackChangedListener(backStackChangeListener)
        clearCurrentContainerFragment()
        System.gc()
        super.onDestroy()
    }

    companion object {
        /**
         * None of the factories below write this flag, so unless a caller adds it, getBoolean
         * yields false and a fresh child is built.
         */
        const val RESUME_WITH_STATE = "fragment_resume_with_state"
        const val DISABLE_SWIPE_TO_REFRESH = "disable_swipe_to_refresh"
        /**
         * Used both for the container's own key and for the per-entry tag that showFragment writes
         * into each child.
         */
        const val KEY = "fragment_key"
        const val FRAGMENT_CLASS = "fragment_class"
        const val TITLE = "title"
        const val MENU_ITEM_ID = "menu_item_id"
        const val CONTENT_URL = "content_url"
        const val COLLECTION_ID = "collection_id"
        const val FRAGMENT_BACK = "fragment_back"
        const val CONTENT_LIST = "content_list"
        const val BLOG_ITEM = "blog_item"
        const val HEADER_IMAGE = "header_image"
        const val ID_LIST = "id_list"
        const val QUIZ = "quiz"
        const val QUIZ_LIST = "quiz_list"
        const val COLLECTION_LIST = "collection_list"
        const val QUIZ_POSITION = "quiz_position"
        const val IS_EXTERNAL_LINK = "is_external_link"
        const val MARKDOWN_CONTENT = "markdown_content"
        const val MARKETPLACE_LIST = "marketplace_list"
        const val TIMELINE = "timeline"
        const val TIMELINE_TARGET_POSTING = "timeline_posting_target"
        const val IS_BLOG = "is_blog"

        /**
         * Anonymous TypeToken subclasses capture the full generic type, which Gson needs because
         * List<ContentObject> loses its element type at runtime.
         */
        val CONTEN_LIST_TYPE: Type = object : TypeToken<List<ContentObject?>?>(){}.type
        val ID_LIST_TYPE: Type = object : TypeToken<ArrayList<Long>?>(){}.type

        /**
         * Base factory that most overloads build on. It stores menuItemId as the KEY string, so
         * containers made this way use the back stack path in showFragment.
         */
        fun newInstance(title: String, menuItemId: Long, fragmentClass: String): Fragment {
            val containerFragment = ContainerFragment()
            val arguments = Bundle()
            arguments.putString(KEY, menuItemId.toString())
            arguments.putString(TITLE, title)
            arguments.putLong(MENU_ITEM_ID, menuItemId)
            arguments.putString(FRAGMENT_CLASS, fragmentClass)
            containerFragment.arguments = arguments
            return containerFragment
        }

        /**
         * Adds FRAGMENT_BACK to the base arguments; several payload factories below chain through
         * this one.
         */
        fun newInstance(title: String, menuItemId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            return containerFragment
        }


        /**
         * Adds a back flag and an optional header image; a null headerImg is stored as a null
         * value.
         */
        fun newInstance(title: String, menuItemId: Long, headerImg: String?, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            containerFragment.requireArguments().putString(HEADER_IMAGE, headerImg)
            return containerFragment
        }

        /**
         * Stores the timeline id and the posting to jump to as Long values, which the timeline
         * branch reads back with getLong.
         */
        fun newInstance(title: String, timelineId: Long, menuItemId: Long, targetPostingId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            containerFragment.requireArguments().putLong(TIMELINE, timelineId)
            containerFragment.requireArguments().putLong(TIMELINE_TARGET_POSTING, targetPostingId)
            return containerFragment
        }

        /**
         * Serializes the content list to JSON and stores the list type by its enum name, which
         * onViewCreated maps back to ListType case-insensitively.
         */
        fun newInstance(title: String, menuItemId: Long, contentList: ArrayList<ContentObject>, headerImg: String?, disableSwipeToRefresh: Boolean, fragmentClass: String, fragmentBack: Boolean, listType: ContentListFragment.Companion.ListType): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass)
            val comingContentListString = Gson().toJson(contentList)
            containerFragment.requireArguments().putString(HEADER_IMAGE, headerImg)
            containerFragment.requireArguments().putString(CONTENT_LIST, comingContentListString)
            containerFragment.requireArguments().putBoolean(DISABLE_SWIPE_TO_REFRESH, disableSwipeToRefresh)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            containerFragment.requireArguments().putString(ContentListFragment.LIST_TYPE, listType.name)
            return containerFragment
        }

        /**
         * The blog id is stored as JSON text, e.g. 17 becomes "17", matching the Gson parse in the
         * blog branch.
         */
        fun newInstance(title: String, menuItemId: Long, blog: Long, headerImage: String?, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val blogString = Gson().toJson(blog)
            containerFragment.requireArguments().putString(BLOG_ITEM, blogString)
            containerFragment.requireArguments().putString(HEADER_IMAGE, headerImage)
            return containerFragment
        }

        /**
         * Variant without a title; TITLE stays absent, so readers get null from getString.
         */
        fun newInstance(menuItemId: Long, fragmentClass: String): Fragment {
            val containerFragment = ContainerFragment()
            val arguments = Bundle()
            arguments.putString(KEY, menuItemId.toString())
            arguments.putString(FRAGMENT_CLASS, fragmentClass)
            containerFragment.arguments = arguments
            return containerFragment
        }

        /**
         * Adds only the back flag to the title-less variant.
         */
        fun newInstance(menuItemId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(menuItemId, fragmentClass)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            return containerFragment
        }

        /**
         * A null collectionId is stored as -1, and the external-link and blog flags default to
         * false.
         */
        fun newInstance(title: String, contentUrl: String, menuItemId: Long, fragmentClass: String, collectionId: Long?, disableSwipeToRefresh: Boolean, fragmentBack: Boolean, isExternalLink: Boolean = false, isBlog: Boolean = false): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass)
            containerFragment.requireArguments().putString(CONTENT_URL, contentUrl)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            containerFragment.requireArguments().putBoolean(IS_EXTERNAL_LINK, isExternalLink)
            containerFragment.requireArguments().putBoolean(DISABLE_SWIPE_TO_REFRESH, disableSwipeToRefresh)
            containerFragment.requireArguments().putLong(COLLECTION_ID, if(collectionId != null) collectionId else -1)
            containerFragment.requireArguments().putBoolean(IS_BLOG, isBlog)
            return containerFragment
        }

        /**
         * Stores the markdown text under MarkdownContentFragment.MARKDOWN_CONTENT.
         */
        fun newInstance(title: String, markDownContent: String, menuItemId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            containerFragment.requireArguments().putString(MarkdownContentFragment.MARKDOWN_CONTENT, markDownContent)
            return containerFragment
        }

        /**
         * Gson writes a null quiz as the JSON text "null", so QUIZ is still present and the !! in
         * onViewCreated passes.
         */
        fun newInstance(title: String, quiz: Quiz?, menuItemId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val quizString = Gson().toJson(quiz)
            containerFragment.requireArguments().putString(QUIZ, quizString)
            return containerFragment
        }

        /**
         * Stores no KEY and no MENU_ITEM_ID, so key stays empty and showFragment swaps children
         * without a back stack entry.
         */
        fun newInstance(title: String, quiz: Quiz, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment =  ContainerFragment()
            containerFragment.arguments = Bundle()
            containerFragment.requireArguments().putString(TITLE, title)
            containerFragment.requireArguments().putString(FRAGMENT_CLASS, fragmentClass)
            containerFragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            val quizString = Gson().toJson(quiz)
            containerFragment.requireArguments().putString(QUIZ, quizString)
            return containerFragment
        }

        /**
         * Stores the quiz list as JSON text; a null list becomes the text "null".
         */
        fun newInstance(title: String, quiz: ArrayList<Quiz>?, menuItemId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val quizListString = Gson().toJson(quiz)
            containerFragment.requireArguments().putString(QUIZ_LIST, quizListString)
            return containerFragment
        }

        /**
         * A null quizPosition is stored as a null value, which the collection branch forwards as
         * null.
         */
        fun newInstance(collections: ArrayList<at.fenvaria.eventbert.data.Collection>?, title: String, menuItemId: Long, quizPosition: String?, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val collectionString = Gson().toJson(collections)
            containerFragment.requireArguments().putString(QUIZ_POSITION, quizPosition)
            containerFragment.requireArguments().putString(COLLECTION_LIST, collectionString)
            return containerFragment
        }

        /**
         * Stores the ids as a JSON array, e.g. [3, 5] becomes "[3,5]", in the format parsed back
         * by the blog, calendar and marketplace branches.
         */
        fun newInstance(title: String, menuItemId: Long, idList: ArrayList<Long>, fragmentClass: String, fragmentBack: Boolean): Fragment {
            val containerFragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val idListString = Gson().toJson(idList)
            containerFragment.requireArguments().putString(ID_LIST, idListString)
            return containerFragment
        }
    }
}
