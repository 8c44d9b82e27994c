/*
 * Shows a two-column grid of collections decoded from a JSON argument, with a header area above
 * it, below it or hidden that lists up to three quizzes the user has started. newInstance packs
 * the JSON, title, quiz position and back-button flag into the arguments, and onCreateView reads
 * them back to build the grid and the started-quiz rows. Started quizzes are found by looking up
 * each collection quiz's stored result in the default shared preferences. The fragment registers
 * for styling syncs in onCreate and deregisters in onDestroy, and it restyles the toolbar on each
 * sync result and on resume when the new-data flag is set. Clicks open content, a single quiz or
 * the full quiz list through MainActivity.addChildFragment, so the host activity must be a
 * MainActivity.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.collection.CollectionListAdapter
import at.fenvaria.eventbert.util.quiz.QuizListViewAdapter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.Response

class CollectionListFragment : Fragment(), StylingSyncCallback  {

    val TAG = this.javaClass.simpleName

    /**
     * Assigned only in onCreateView when arguments exist, so without arguments it stays null and
     * the refresh in onResume does nothing.
     */
    var collectionListAdapter: CollectionListAdapter? = null
    var quizListAdapter: QuizListViewAdapter? = null
    /**
     * Kept as a field so onDestroy can reach the generated quiz rows and clear their click
     * listeners.
     */
    var quizListViewReplacement: LinearLayout? = null

    val collectionListItemClickListener = object : CollectionListAdapter.CollectionListItemClickListener {
        override fun onItemClick(view: View, pos: Int) {
            // Resolves the clicked item by adapter position at click time, so it follows the
            // sorted order given to the adapter rather than the order in the JSON.
            val contentCollectionUrl =
                collectionListAdapter?.getItem(pos)?.collectionHeader?.contentCollectionUrl
            (activity as MainActivity).addChildFragment(
                ContentFragment.newInstance(
                    collectionListAdapter?.getItem(pos)?.collectionHeader?.title,
                    contentCollectionUrl,
                    collectionListAdapter?.getItem(pos)?.collectionHeader?.id,
                    true,
                    false
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Paired with deregisterStylingCallback in onDestroy, so callbacks can arrive before a
        // view exists or after it is gone, which the sync handlers check for.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The view is not attached to the container here because the fragment manager attaches the
        // returned view itself.
        val view = inflater.inflate(R.layout.collection_list_redesigned_fragment, container, false)

        val title = arguments?.getString(TITLE)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)

        // Without arguments only the toolbar is styled, and the grid, quiz rows and header keep
        // their layout defaults.
        if (arguments != null) {
            // A null position is stored when newInstance gets null, and it falls back to "top",
            // which leaves the layout as inflated.
            var quizPos = arguments?.getString(QUIZ_POS)
            if (quizPos == null) {
                quizPos = "top"
            }

            updateQuizPosition(quizPos, view)

            // Bundle.getBoolean yields false for a missing key, so the back arrow appears only
            // when the flag was explicitly true.
            val showBackButton: Boolean? = arguments?.getBoolean(FRAGMENT_BACK)
            if (showBackButton == true) {
                val upArrow: Drawable? =
                    ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
                // The arrow is tinted only once styling has been loaded, and both branches use
                // SRC_ATOP so the tint colour fills the arrow's shape; API 29 and above take the
                // BlendMode filter, and older versions take the PorterDuff one.
                if (SyncManager.styling != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        upArrow?.colorFilter = BlendModeColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                            BlendMode.SRC_ATOP
                        );
                    } else {
                        upArrow?.setColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                            PorterDuff.Mode.SRC_ATOP
                        );
                    }
                }

                toolbar.navigationIcon = upArrow
                toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
            }

            val gson = Gson()
            // The TypeToken-based type lets Gson build a list of Collection objects instead of
            // generic maps.
            val collectionList: java.util.ArrayList<Collection> =
                gson.fromJson(arguments?.getString(COLLECTION_LIST), COLLECTION_LIST_TYPE)
            // Sorts a copy in ascending header id order, so ids 3, 1, 2 appear as 1, 2, 3 in the
            // grid and in the quiz scan below.
            val sortedCollectionList =
                ArrayList(collectionList.sortedWith(compareBy { it.collectionHeader.id }))

            val recyclerView = view.findViewById<RecyclerView>(R.id.collection_list_recycler_view)
            val layoutManager = GridLayoutManager(requireContext(), 2)
            recyclerView.layoutManager = layoutManager

            recyclerView.addItemDecoration(CollectionListAdapter.CollectionListItemDecoration(14))
            collectionListAdapter =
                CollectionListAdapter(sortedCollectionList, requireContext()).apply {
                    // Stable ids must be switched on before the adapter is attached, because
                    // RecyclerView rejects the change once the adapter has observers.
                    setHasStableIds(true)
                }
            collectionListAdapter?.setItemClickListener(collectionListItemClickListener)
            recyclerView.adapter = collectionListAdapter

            // collect the quizzes of all collections
            val collectionQuizList = ArrayList<Quiz>()
            // Collections without a quiz add nothing, so the quiz list can be shorter than the
            // collection list or empty.
            for (collection in sortedCollectionList) {
                collection.quiz?.let { collectionQuizList.add(it) }
            }

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val quizListFirstThree = ArrayList<Quiz>()
            val startedQuizResultList = ArrayList<QuizResult>()

            // For example, a result with 4 answers for a 5-question quiz counts as started, while
            // one with 5 answers is finished and skipped.
            for (quiz in collectionQuizList) {
                // The key comes from QuizFragment's format template filled with the quiz id, so
                // lookups match results stored under that template.
                val sharedPreferencesKey = String.format(QuizFragment.QUIZ_RESULT_KEY, quiz.id)
                val quizResultString = sharedPreferences.getString(sharedPreferencesKey, null)
                if (!quizResultString.isNullOrEmpty()) {
                    val quizResult = quizResultStringToQuiz(quizResultString)
                    // A quiz counts as started only if a stored result parses and has fewer
                    // answers than questions. Finished quizzes, empty entries and unparseable JSON
                    // are skipped. Both lists grow together, so index i of one matches index i of
                    // the other, and stop at three.
                    if (quizResult != null && quizResult.answers.size < quizResult.getQuestionCount()
                        && quizListFirstThree.size < 3) {
                        startedQuizResultList.add(quizResult)
                        quizListFirstThree.add(quiz)
                    }
                }
            }

            updateShownStartedQuizzes(quizListFirstThree,startedQuizResultList,view)

            // With no quizzes the header is hidden whatever the position argument says; otherwise
            // it becomes visible for any position except "hide", including unknown values.
            if (collectionQuizList.isEmpty()) {
                view.findViewById<ConstraintLayout>(R.id.collection_list_header).visibility =
                    View.GONE
            } else {
                val collectionListHeaderLayout =
                    view.findViewById<ConstraintLayout>(R.id.collection_list_header)

                if (!quizPos.equals("hide")) {
                    collectionListHeaderLayout.visibility = View.VISIBLE
                }

                view.findViewById<ConstraintLayout>(R.id.all_quizzes).setOnClickListener {
                    // Serializes all collection quizzes, not only the started ones shown above,
                    // and does so at click time.
                    val quizList = gson.toJson(collectionQuizList)
                    (activity as MainActivity).addChildFragment(
                        QuizListFragment.newInstance(
                            quizList,
                            getString(R.string.collection_list_header_title),
                            true
                        )
                    )

                }
            }
        }
        return view
    }

    /**
     * "top" keeps the inflated order, and "bottom" rewires constraints so the list starts at the
     * top of the scroll layout and the header sits below the lower separator. "hide" hides the top
     * separator and the header, and any other value finds the views but changes nothing.
     */
    private fun updateQuizPosition(quizPos: String, view: View) {
        when {
            quizPos == "top" -> {
                return
            }
            else -> {
                val separatorLineTop = view.findViewById<View>(R.id.separator_below_collection_header)
                val separatorLineBottom = view.findViewById<View>(R.id.separator_below_collection_list)
                val collectionListHeaderLayout = view.findViewById<ConstraintLayout>(R.id.collection_list_header)

                val collectionListLayout = view.findViewById<ConstraintLayout>(R.id.collection_list_layout)
                val collectionListScrollLayout = view.findViewById<ConstraintLayout>(R.id.collection_list_scroll_layout)

                if (quizPos.equals("bottom")) {
                    separatorLineTop.visibility = View.GONE
                    separatorLineBottom.visibility = View.VISIBLE

                    val listLayoutParams = collectionListLayout.layoutParams as ConstraintLayout.LayoutParams
                    // The old top anchor is cleared before the new one is set, so the list keeps
                    // only one top constraint.
                    listLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                    listLayoutParams.topToTop = collectionListScrollLayout.id
                    // Layout params are assigned back so the view picks up the changed
                    // constraints.
                    collectionListLayout.layoutParams = listLayoutParams

                    val headerLayoutParams = collectionListHeaderLayout.layoutParams as ConstraintLayout.LayoutParams
                    headerLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                    headerLayoutParams.topToBottom = separatorLineBottom.id
                    collectionListHeaderLayout.layoutParams = headerLayoutParams

                } else if (quizPos.equals("hide")) {
                    separatorLineTop.visibility = View.GONE
                    collectionListHeaderLayout.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds the rows by asking the adapter for each view and adding it to a plain LinearLayout
     * instead of binding a list view. Old children are removed first, so repeated calls do not
     * stack duplicate rows.
     */
    private fun updateShownStartedQuizzes(quizListFirstThree: java.util.ArrayList<Quiz>, startedQuizResultList: ArrayList<QuizResult>, view: View) {
        quizListViewReplacement = view.findViewById(R.id.quiz_list_view_replacement)
        quizListViewReplacement?.removeAllViews()
        val gson = Gson()

        if (quizListFirstThree.isNotEmpty()) {
            quizListAdapter = QuizListViewAdapter(
                activity as Context,
                R.layout.collection_list_redesigned_fragment,
                quizListFirstThree,
                startedQuizResultList
            )
            for (i in 0 until quizListAdapter!!.count) {
                // The row is inflated against the container, which the margin cast below relies on
                // to get MarginLayoutParams.
                val item: View = quizListAdapter!!.getView(i, null, quizListViewReplacement!!)
                val layoutParams: ViewGroup.MarginLayoutParams =
                    item.layoutParams as ViewGroup.MarginLayoutParams
                // setMargins takes pixels, so the spacing does not scale with screen density.
                layoutParams.setMargins(5, 5, 5, 20)
                item.layoutParams = layoutParams
                quizListViewReplacement?.addView(item)
                // The listener captures the index i and reads the quiz from the adapter on click,
                // which matches the row because rows are added in adapter order.
                item.setOnClickListener {
                    val quiz = quizListAdapter?.getItem(i)
                    val quizAsString = gson.toJson(quiz)
                    (activity as MainActivity).addChildFragment(
                        QuizFragment.newInstance(
                            quiz?.title,
                            quizAsString,
                            true,
                            requireContext()
                        )
                    )
                }
            }
            quizListViewReplacement?.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the container's space in the layout when no quiz is
            // started.
            quizListViewReplacement?.visibility = View.INVISIBLE
        }
        quizListViewReplacement?.requestLayout()
    }

    /**
     * Returns null for a null string or any parse exception, so a corrupt stored result only drops
     * that one quiz from the started list.
     */
    private fun quizResultStringToQuiz(quizResultString: String?): QuizResult? {
        if (quizResultString == null) {
            return null
        }
        val gson = Gson()
        return try {
            gson.fromJson(quizResultString, QuizFragment.QUIZ_RESULT_TYPE)
        } catch (e: Exception) {
            null
        }
    }

    override fun onResume() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The flag defaults to false, so the toolbar is restyled only after something has set it.
        val newData = sharedPreferences.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)

        // restyle the toolbar because data has changed
        if (newData) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
            // The flag is cleared after restyling, so each set of the flag triggers one restyle.
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        // Rebinds all grid items so they reflect any changed data when the user returns.
        collectionListAdapter?.notifyDataSetChanged()
        super.onResume()
    }

    override fun onDestroy() {
        SyncManager.deregisterStylingCallback(this)
        if (quizListViewReplacement != null) {
            // Clearing each row's listener drops the lambdas that capture this fragment before the
            // rows are removed.
            for (i in 0 until quizListViewReplacement!!.childCount) {
                quizListViewReplacement!!.getChildAt(i).setOnClickListener(null)
            }
            quizListViewReplacement?.removeAllViews()
        }
        super.onDestroy()
    }

    /**
     * Success and failure both restyle the toolbar the same way, and neither handler reads the
     * response or the error; the guard skips the work when the fragment is detached or has no
     * view.
     */
    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById<Toolbar>(R.id.toolbar)!!)
        }
    }

    /**
     * Sums each row's height, measured with unspecified specs, plus one divider between each pair
     * of rows. For example, 3 rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px.
     */
    private fun setListViewHeightBasedOnChildren(listView: ListView?) {
        val listAdapter = listView?.adapter
        if (listView == null || listAdapter == null) {
            Log.d(TAG, "Cant set ListView height, ListView or Adapter is null")
            return
        }
        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            val listItem: View = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
        listView.layoutParams = params
        listView.requestLayout()
    }

    companion object {
        /**
         * The anonymous TypeToken subclass keeps the List<Collection> element type that Kotlin
         * would otherwise erase, so Gson can use it.
         */
        val COLLECTION_LIST_TYPE: Type =
            object : TypeToken<List<Collection>>() {}.type
        val COLLECTION_LIST = "collection_list"
        val QUIZ_POS = "quiz_position"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"


        /**
         * A null fragmentBack is stored as false, while a null title or quizPosition is stored as
         * null and later read as no title and position "top".
         */
        fun newInstance(collectionList: String, title: String?, quizPosition: String?, fragmentBack: Boolean?) =
            CollectionListFragment().apply {
                arguments = Bundle().apply {
                    putString(COLLECTION_LIST, collectionList)
                    putString(TITLE, title)
                    putString(QUIZ_POS, quizPosition)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                }
            }
    }
}
