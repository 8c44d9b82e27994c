package at.fenvaria.eventbert

import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.ui.ContainerFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.NotificationInboxFragment
import at.fenvaria.eventbert.util.DeepLinkParser

class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback, EventAppsSyncCallback, LicenseCheckCallback {

    /**
     * Saved fragment states, keyed by the Int action id. Fragment tags use menuItemId as a string
     * instead.
     */
    private var savedStateSparseArray: SparseArray<Fragment.SavedState> =
        SparseArray<Fragment.SavedState>()

    private var currentSelectedItemId: Int = R.id.navigation_home

    private var currentContainerFragment: ContainerFragment? = null

    fun makeTextSelector(): ColorStateList {
        // ColorStateList uses the first row whose states match, so the checked row must come
        // first. The unchecked row needs enabled and not checked.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked), // checked
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked) // unchecked and enabled
        )

        val colors = intArrayOf(
            Color.parseColor(SyncManager.styling?.tabBarTintColor), // checked
            Color.parseColor(SyncManager.styling?.tabBarItemTextColor) // unchecked
        )

        return ColorStateList(states, colors)
    }

    fun setToolbarStyle(toolbar: Toolbar, title: String?) {
        if (SyncManager.styling != null){
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize
            // A null title is shown as an empty string.
            toolbarTitle.text = if (title != null) title else ""
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            toolbarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            setStatusBarColor()
        } else {
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.text = if (title != null) title else ""
            toolbar.setBackgroundColor(getColor(R.color.colorPrimary))
        }
        setNotificationIcon(toolbar)
    }

    fun setToolbarStyle(toolbar: Toolbar) {
        // This overload leaves the title text as it is. Without styling, it only hides the
        // notification views.
        if (SyncManager.styling != null){
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            toolbarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            setStatusBarColor()
        }
        setNotificationIcon(toolbar)
    }

    fun setToolbarStyle(toolbar: Toolbar, back: Boolean) {
        // Base styling is applied first so the back-arrow handling below sees the final toolbar.
        setToolbarStyle(toolbar)
        if (back) {
            val backButton = ResourcesCompat.getDrawable(this.resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null){
                // From API 29, BlendModeColorFilter replaces the deprecated PorterDuff overload.
                // Both tint with navBarTintColor in SRC_ATOP mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backButton?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP
                    )
                } else {

                    backButton?.setColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            toolbar.setNavigationIcon(backButton)
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            // Back navigation goes through onBackPressed, the same path as the system back button.
            toolbar.setNavigationOnClickListener { onBackPressed() }
        } else {
            // Clearing the icon removes a back arrow left from an earlier call on the same
            // toolbar.
            toolbar.setNavigationIcon(null)
        }
    }

    private fun setNotificationIcon(toolbar: Toolbar) {
        if (SyncManager.styling != null) {

            val notificationIcon = toolbar.findViewById<ImageView>(R.id.action_notification)
            val notificationBadge = ResourcesCompat.getDrawable(resources, R.drawable.ic_inbox_envelope, null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notificationBadge?.colorFilter = BlendModeColorFilter(
                    Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP
                )
            } else {
                notificationBadge?.setColorFilter(
                    Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP
                )
            }
            notificationIcon.setImageDrawable(notificationBadge)
            notificationIcon.setOnClickListener {
                // Logik für den Klick auf das Benachrichtigungssymbol
                val fragmentManager: FragmentManager = this.supportFragmentManager
                val newFragment: NotificationInboxFragment = NotificationInboxFragment.newInstance()
                val transaction = fragmentManager.beginTransaction()
                // The inbox is shown as a dialog under this tag.
                newFragment.show(transaction, "NotificationInboxFragment")
            }
            val notificationBadgeView = toolbar.findViewById<ImageView>(R.id.notification_badge)

            // Logik für den Badge basierend darauf, ob neue Benachrichtigungen vorhanden sind
            if (SyncManager.checkForUnreadNotifications(this)) {
                notificationBadgeView.visibility = View.VISIBLE
            } else {
                notificationBadgeView.visibility = View.GONE
            }
        } else {
            val notificationIcon = toolbar.findViewById<ImageView>(R.id.action_notification)
            val notificationBadgeView = toolbar.findViewById<ImageView>(R.id.notification_badge)
            // Without styling, both the inbox icon and the badge are hidden.
            notificationIcon?.visibility = View.GONE
            notificationBadgeView?.visibility = View.GONE
        }
    }

    /**
     * This only toggles the badge. The tint and click handler set in setNotificationIcon are left
     * as they are.
     */
    fun updateNotificationBadgeInToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Überprüfe, ob die Toolbar gefunden wurde
        if (toolbar != null) {
            // Aktualisiere die Badge-Ansicht
            val notificationBadgeView = toolbar.findViewById<ImageView>(R.id.notification_badge)
            if (SyncManager.checkForUnreadNotifications(this)) {
                notificationBadgeView.visibility = View.VISIBLE
            } else {
                notificationBadgeView.visibility = View.GONE
            }
        }
    }

    private fun setStatusBarColor() {
            val colorDarkPrimary = SyncManager.styling?.navBarBackgroundColor
            val window = window
            // The status bar always takes the nav bar background colour.
            window.statusBarColor = Color.parseColor(colorDarkPrimary)
            // A light status-bar appearance means dark icons. So statusBarDarkMode true asks for
            // dark icons on the bar.
            if (SyncManager.styling?.statusBarDarkMode == true) {
                val windowCompat = WindowInsetsControllerCompat(
                    window,
                    findViewById(android.R.id.content)
                )
                windowCompat.isAppearanceLightStatusBars = true
            } else {
                val windowCompat = WindowInsetsControllerCompat(
                    window,
                    findViewById(android.R.id.content)
                )
                windowCompat.isAppearanceLightStatusBars = false
            }
    }

    private fun addFragment(fragment: Fragment, i: Int, menuItemId: String) {

        // setInitialSavedState is only accepted before the fragment is added, so the restore
        // happens before the transaction below. A null entry means the fragment starts fresh.
        fragment.setInitialSavedState(savedStateSparseArray[i])
        if (savedStateSparseArray[i] != null) {
            // This flag tells the fragment it is being rebuilt from saved state. requireArguments
            // throws if the fragment was created without arguments.
            fragment.requireArguments().putBoolean("fragment_resume_with_state", true)
        }

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container_fragment, fragment, menuItemId)
            .commitNowAllowingStateLoss()

    }

    fun savedFragmentState(actionId: Int) {

        // Save current fragment state
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container_fragment)
        currentFragment?.let {
            // This stores the outgoing fragment's state under the old selection id before that id
            // changes. Swapping the two steps would file the state under the new tab. Example:
            // leaving home for an item with action id 5 saves the home state under
            // navigation_home, then selects 5.
            savedStateSparseArray.put(currentSelectedItemId, supportFragmentManager.saveFragmentInstanceState(it))
        }

        currentSelectedItemId = actionId

    }

    /**
     * This always returns true after running navigate.
     */
    fun consume(navigate: () -> Unit): Boolean {
        navigate.invoke()
        return true
    }

    override fun addChildFragment(fragment: Fragment) {
        // This does nothing when no container has been created yet.
        if (currentContainerFragment == null) return
        // The child is only passed on while the container is attached. Otherwise it is dropped and
        // logged.
        if (currentContainerFragment?.isAdded == true){
            currentContainerFragment?.showFragment(fragment)
        } else {
            Log.d(javaClass.simpleName, "cant add childFragment - currentContainerFragment is not attached to context")
        }
    }

    fun navigateToAgendaFragment(
        title: String,
        menuItemId: Long,
        actionId: Int
    ) {

        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(title, menuItemId, "AgendaTabContainerFragment") as ContainerFragment
        // This is set before the transaction so addChildFragment targets the newest container.
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToTimeLineFragment(
        title: String,
        menuItemId: Long,
        actionId: Int,
        timelineId: Long,
        fragmentBack: Boolean
    ) {

        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        // This is read at navigation time, so the posting targeted by the latest deep link is
        // handed to the timeline.
        val timelinePosting = DeepLinkParser.timelineTargetPosting


        val newFragment = ContainerFragment.newInstance(title, timelineId, menuItemId, timelinePosting, "TimelineFragmentCompose", fragmentBack) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToMoreFragment(menuItemId: Long, actionId: Int) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(menuItemId, "MoreFragment") as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToMarketPlaceListFragment(
        title: String,
        menuItemId: Long,
        actionId: Int,
        idList: ArrayList<Long>,
        fragmentBack: Boolean
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(title, menuItemId, idList, "MarketPlaceListFragment", fragmentBack) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToMarkdownContentFragment(
        title: String,
        content: String,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(title, content, menuItemId, "MarkdownContentFragment", fragmentBack) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToContentFragment(
        title: String,
        contentUrl: String,
        menuItemId: Long,
        actionId: Int,
        collectionId: Long?,
        disableSwipeRefresh: Boolean,
        fragmentBack: Boolean,
        isExternalLink : Boolean = false
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(
            title, contentUrl, menuItemId,
            "ContentFragment", collectionId, disableSwipeRefresh, fragmentBack, isExternalLink
        ) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToContentListFragment(
        title: String,
        list: ArrayList<ContentObject>,
        headerImg: String?,
        menuItemId: Long,
        actionId: Int,
        disableSwipeRefresh: Boolean,
        fragmentBack: Boolean,
        listType: ContentListFragment.Companion.ListType
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(
            title, menuItemId, list, headerImg,
            disableSwipeRefresh,
            "ContentListFragment", fragmentBack,
            listType
        ) as ContainerFragment
        currentContainerFragment = newFragment

        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToBlogFragment(
        title: String,
        blog: Long,
        menuItemId: Long,
        actionId: Int,
        headerImage: String?,
        fragmentBack: Boolean
    ) {
        // Save current fragment state
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(
            title, menuItemId, blog, headerImage,
            "BlogFragment", fragmentBack
        ) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

}
