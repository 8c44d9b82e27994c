/*
 * Hosts three agenda pages in a tabbed ViewPager2 under a styled toolbar, with the page titles
 * shown as tab labels. Each resume looks up the tab layout and pager in the inflated view,
 * switches off swiping and page animation, and styles the toolbar. The nested adapter and the tab
 * mediator are only set up when the pager has no adapter yet. Toolbar arrow buttons, when wired,
 * forward clicks to whichever page is current by finding its fragment in the child fragment
 * manager. The factory stores the title and the back-button flag in the arguments that the toolbar
 * setup reads later.
 */
package at.fenvaria.eventbert.ui.agenda

import android.content.Context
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

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.ArrayList

/**
 * Agenda Fragment with 3 Tabs: AgendaFragment, AgendaListFragmentCompose and FavoritesFragmentCompose
 * Use the [AgendaTabContainerFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AgendaTabContainerFragment : Fragment() {
    /**
     * Uses the runtime class's simple name, so log lines carry the concrete class name.
     */
    private val TAG = this::class.java.simpleName
    lateinit var toolbar: Toolbar
    /**
     * Nullable and filled in onResume from the inflated view, so they stay null until the first
     * resume.
     */
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager2? = null
    var adapter: AgendaViewPagerAdapter? = null

    /**
     * Assigned only by setupToolbarControls; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var agendaControlLayout: ConstraintLayout
    lateinit var agendaLeft: ImageView
    lateinit var agendaRight: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.agenda_tab_container_fragment_layout, container, false)
    }

    override fun onResume() {
        Log.d(TAG, "onResume");
        // This runs on every resume; the adapter, mediator and page callback are created only for a
        // new view, as a new adapter would turn the pager back to its first page.
        tabLayout = view?.findViewById(R.id.agenda_tabLayout)
        tabLayout?.isSmoothScrollingEnabled = false
        // The !! makes this throw if the fragment has no view at resume time.
        viewPager = view?.findViewById<ViewPager2>(R.id.agenda_viewPager)!!
        // With only three pages, a limit of 3 keeps every page alive, so switching tabs does not
        // recreate page fragments.
        viewPager?.offscreenPageLimit = 3; // keep 3 pages in memory

        // disable animation
        viewPager?.setPageTransformer(null)
        // Any previous transformer is cleared first; this empty transformer leaves page views
        // untouched, so pages change without a visual transition.
        val noAnimationPageTransformer = ViewPager2.PageTransformer { _, _ ->
            // nothing
        }
        viewPager?.setPageTransformer(noAnimationPageTransformer)
        if (viewPager?.adapter == null) adapter = AgendaViewPagerAdapter(childFragmentManager, lifecycle, requireContext());


        // Runs on every resume, so the toolbar style and back listener are reapplied each time.
        setupToolbar(requireView())

        viewPager?.isUserInputEnabled = false // disallow page swipes


        // Set Adapter on ViewPager and tabLayout
        if (viewPager?.adapter == null) {
            viewPager?.adapter = adapter
            // Each tab takes its label from the adapter, so position 1 shows the
            // agenda_tab_list_title string.
            TabLayoutMediator(
                tabLayout!!, viewPager!!
            ) { tab, position -> tab.text = adapter?.getTabTile(position) }.attach()

            viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                }
            })
        }

        super.onResume();
    }

    override fun onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /** Toolbar setup.
     */
    private fun setupToolbar(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(
            toolbar,
            arguments?.getString(TITLE),
        )
        // requireArguments throws if the fragment was built without arguments; newInstance always
        // supplies them.
        if (requireArguments().getBoolean(FavoritesFragment.FRAGMENT_BACK)) {
            // show back button
            val menuIcon = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null) {
                // BlendModeColorFilter needs API 29 (Q); older devices fall back to the PorterDuff
                // form, both tinting with SRC_ATOP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    menuIcon?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        BlendMode.SRC_ATOP
                    )
                } else {
                    menuIcon?.setColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }

            // If no styling is loaded the back arrow keeps its drawable's own color.
            toolbar.navigationIcon = menuIcon
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

    }


    private fun setupToolbarControls() {
        agendaControlLayout = toolbar.findViewById(R.id.agenda_control_layout)
        agendaLeft = toolbar.findViewById(R.id.agenda_left)
        agendaRight = toolbar.findViewById(R.id.agenda_right)

        // colorize arrows
        if (SyncManager.styling != null) {
            // Color.parseColor accepts #RRGGBB or #AARRGGBB strings and throws
            // IllegalArgumentException for other text.
            val color = Color.parseColor(SyncManager.styling?.navBarTintColor);
            agendaLeft.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            agendaRight.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        // navigate
        agendaLeft.setOnClickListener {
            Log.d(TAG, "onAgendaLeft");

            // find current fragment in pager
            val fm = childFragmentManager;
            // FragmentStateAdapter tags page fragments with "f" plus the item id, which defaults
            // to the position, so the third page is found as "f2".
            val fragment: Fragment? = fm.findFragmentByTag("f" + viewPager?.currentItem)

            // Each page fragment must implement ActionBarAgendaControls, as the cast throws
            // ClassCastException otherwise; a page not yet added only logs.
            if (fragment != null && fragment.isAdded) {
                (fragment as ActionBarAgendaControls).onAgendaLeft()
            } else {
                Log.d(TAG, "fragment not added");
            }
        }

        agendaRight.setOnClickListener {
            Log.d(TAG, "onAgendaRight");

            // find current fragment in pager
            val fm = childFragmentManager;
            val fragment: Fragment? = fm.findFragmentByTag("f" + viewPager?.currentItem)

            if (fragment != null && fragment.isAdded) {
                (fragment as ActionBarAgendaControls).onAgendaRight()
            } else {
                Log.d(TAG, "fragment not added");
            }
        }
    }

    /**
     * Adapter class for the ViewPager2 holding the 3 Agenda Fragment Views
     */
    class AgendaViewPagerAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle, // Lifecycle object
        private val context: Context
    ) : FragmentStateAdapter(fragmentManager, lifecycle) {

        /**
         * List for titles of fragments inside the ViewPager
         */
        private val fragmentTitleList: ArrayList<String>

        /**
         * Title order must match createFragment: index 0 agenda, 1 list, 2 favorites.
         */
        init {
            fragmentTitleList = arrayListOf(
                context.getString(R.string.agenda_tab_title),
                context.getString(R.string.agenda_tab_list_title),
                context.getString(R.string.agenda_tab_favorite_title)
            )
        }

        /**
         * Only the title is kept; the passed fragment is not stored.
         */
        fun addFragment(fragment: Fragment, title: String) {
            fragmentTitleList.add(title)

        }

        /**
         * Throws IndexOutOfBoundsException for positions past the title list.
         */
        fun getTabTile(position: Int): String {
            return fragmentTitleList[position]
        }

        override fun getItemCount(): Int {
            // Fixed at three pages, independent of how many titles the list holds.
            return 3
        }

        /**
         * Positions 1 and 2 create the list and favorites pages; 0 and any other value fall to the
         * else branch and create the agenda page.
         */
        override fun createFragment(position: Int): Fragment =
            when (position) {
                1 -> AgendaListFragmentCompose.newInstance(
                    context.getString(R.string.agenda_tab_list_title),
                    false
                )

                2 -> FavoritesFragmentCompose.newInstance(
                    context.getString(R.string.agenda_tab_favorite_title),
                    false
                )

                else -> AgendaFragment.newInstance(context.getString(R.string.agenda_tab_title))
            }
    }

    companion object {
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton" // Whether we show the NavigateUpFragment button

        /**
         * A null fragmentBack is stored as false, and a null title is stored as is and passed to
         * the toolbar style unchanged.
         */
        fun newInstance(title: String?, fragmentBack: Boolean?) =
            AgendaTabContainerFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                }
            }
    }
}
