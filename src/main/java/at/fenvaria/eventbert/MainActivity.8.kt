package at.fenvaria.eventbert

import android.net.Uri
import android.util.Log
import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.ui.ContainerFragment

/**
 * Hosts one ContainerFragment per menu item, tagged with the menu item id as a string, and records
 * fragment state per action id.
 */
class MainActivity: AppCompatActivity(), NavControllerInterface, FullSyncCallback, EventAppsSyncCallback, LicenseCheckCallback {

    /**
     * Keyed by action id. A null value means no state was recorded for that action because its
     * fragment already existed.
     */
    private var savedStateSparseArray =
        SparseArray<Fragment.SavedState?>()

    private var currentContainerFragment: ContainerFragment? = null

    fun navigateToBlogListFragment(
        title: String,
        blogList: ArrayList<Long>,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        // Save the current state only if no fragment for this menu item exists yet
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            // A fragment with this tag already exists, so a null entry overwrites any state saved
            // earlier for this action id.
            savedStateSparseArray.put(actionId, null)
        }

        // The cast throws if newInstance returns anything other than a ContainerFragment, so the
        // !! below can't fail.
        currentContainerFragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            blogList,
            "BlogListFragment",
            fragmentBack
        ) as ContainerFragment
        // The tag must stay menuItemId.toString(), or the findFragmentByTag check above would
        // never find this fragment.
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToQuizFragment(
        title: String,
        quiz: ArrayList<Quiz>?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            quiz?.first(),
            menuItemId,
            "QuizFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun refreshQuizFragment(title: String, quiz: Quiz, fragmentBack: Boolean) {
        currentContainerFragment = ContainerFragment.newInstance(
            title,
            quiz,
            "QuizFragment",
            fragmentBack
        ) as ContainerFragment

        // Replaces the container without a tag or a back stack entry, and writes nothing to
        // savedStateSparseArray. commitAllowingStateLoss lets this run after state is saved, but
        // the change may then be lost.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_fragment, currentContainerFragment!!).commitAllowingStateLoss()
    }


    fun navigateToQuizListFragment(
        title: String,
        quiz: ArrayList<Quiz>?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            quiz,
            menuItemId,
            "QuizListFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToCollectionListFragment(
        title: String,
        collections: ArrayList<Collection>?,
        menuItemId: Long,
        quizPosition: String?,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            collections,
            title,
            menuItemId,
            quizPosition,
            "CollectionListFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToFavoritesFragment(title: String, menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            "FavoritesFragmentCompose",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToSettingsFragment(menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            menuItemId,
            "SettingsFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToMapFragment(menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            menuItemId,
            "MapFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToRoomListFragment(
        title: String,
        menuItemId: Long,
        headerImage: String?,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            headerImage,
            "RoomsFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    fun navigateToCalendarListFragment(title: String, calendarIdList: ArrayList<Long>, menuItemId: Long, actionId: Int, fragmentBack: Boolean){
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(title,
            menuItemId,
            calendarIdList,
            "CalendarListFragment",
            fragmentBack) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }


    fun openExternalUrl(url: String) {
        Log.d(javaClass.simpleName, "launch external custom tab url: $url")
        try {

            // Any exception here, such as a malformed url or no handler, is only printed, and the
            // user sees nothing.
            customTabIntent.launchUrl(
                this,
                Uri.parse(url)
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // Child back stacks are popped first, then the container may handle it, otherwise the app goes to background
    override fun onBackPressed() {
        Log.d(javaClass.simpleName, "onBackPressed")
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment != null && fragment.isVisible) {
                val childFragmentManager = fragment.childFragmentManager
                // More than one entry is required, so popping always leaves at least one fragment
                // in the child stack.
                if (childFragmentManager.backStackEntryCount > 1) {
                    childFragmentManager.popBackStack()
                    // Only the first visible fragment with more than one child entry is popped.
                    // Later fragments are not checked.
                    return
                } else if (fragment is ContainerFragment) {
                    // A true result means the container consumed the event. Otherwise the loop
                    // moves on to the next fragment.
                    if (fragment.onBackPressed())
                        return
                }

            }
        }
        // The task goes to the background and the activity is not finished, so its fragments and
        // saved state survive.
        moveTaskToBack(true)
    }

    // Runs block on the receiver if it is of type T
    inline fun <reified T> Any?.tryCast(block: T.() -> Unit) {
        // A receiver of another type does nothing. Null reaches the block only when T is nullable.
        if (this is T) {
            block(this)
        }
    }
}
