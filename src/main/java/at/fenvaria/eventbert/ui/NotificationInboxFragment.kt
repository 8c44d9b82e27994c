/*
 * Shows a full-screen dialog listing the notifications stored in the local database, newest first,
 * with a date header at the start of each calendar day. initView fills the list once when the view
 * is built. After that the list is rebuilt from the database whenever an "update_intent" local
 * broadcast arrives, a row is swiped away, or the user confirms deleting everything. Each rebuild
 * swaps in a fresh adapter and switches between the list and an empty-state layout, and isEmpty
 * records which of the two is showing. The broadcast receiver is tied to onStart/onStop, and
 * onDestroy marks every unread notification as read before refreshing the activity's toolbar
 * badge.
 */
package at.fenvaria.eventbert.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.notification.NotificationItemRecyclerAdapter
import at.fenvaria.eventbert.util.notification.NotificationListViewItem
import at.fenvaria.eventbert.util.notification.NotificationSectionHeader
import at.fenvaria.eventbert.util.notification.NotificationType

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The dialog has no arguments or saved state of its own, so newInstance just constructs it. All
 * content is rebuilt from the database every time the view is created.
 */
class NotificationInboxFragment : DialogFragment() {
    val TAG = javaClass.simpleName

    companion object {
        val SECTION_HEADER_DATE_FORMAT: String = "EEEE, dd. MMMM yyyy"
        /**
         * Pattern actually used for section headers: two-digit day, two-digit month and four-digit
         * year, separated by dots.
         */
        val SECTION_HEADER_DATE_FORMAT_IOS: String = "dd.MM.yyyy"
        val CELL_DATE_FORMAT: String = "HH:mm"
        fun newInstance(): NotificationInboxFragment {
            return NotificationInboxFragment()
        }
    }
    /**
     * Holds whichever adapter is attached to the list. Every refresh path replaces it with a new
     * instance, so code must re-read this field rather than keep an earlier reference.
     */
    var notificationRecyclerAdapter: NotificationItemRecyclerAdapter? =
        null

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so list refreshes only happen while the fragment
        // is started. The action string has to match the one the sender broadcasts.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                fcmUpdateReceiver,
                IntentFilter("update_intent")
            )
    }

    override fun onResume() {
        super.onResume()
        // Forces the dialog window to fill the screen each time the fragment resumes, so the
        // themed dialog does not keep a wrap-content size.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onPause() {
        // Any pause, such as the app going to the background, closes the inbox instead of keeping
        // it open for the user's return.
        dismiss()
        super.onPause()
    }


    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(fcmUpdateReceiver)
        super.onStop()
    }

    override fun getTheme(): Int = R.style.NotificationDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the same style that getTheme returns, so the theme is consistent whichever of
        // the two the dialog reads.
        setStyle(STYLE_NORMAL, R.style.NotificationDialog)
    }

    /**
     * Inflates the layout, colours the close button from the synced styling, clears the app's
     * unread flag, then hands the view to initView to load the list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.notification_inbox_fragment,container, false)
        val notificationCloseButton = view.findViewById<TextView>(R.id.notification_close_button)
        // Colours are applied only when the styling supplies them. Each value must be a string
        // Color.parseColor accepts, such as "#RRGGBB", otherwise parseColor throws
        // IllegalArgumentException.
        if (SyncManager.getStyling()?.navBarBackgroundColor!=null) {
            notificationCloseButton.setBackgroundColor(Color.parseColor(SyncManager.getStyling()?.navBarBackgroundColor))
        }
        if (SyncManager.getStyling()?.navBarTintColor!=null){
            notificationCloseButton.setTextColor(Color.parseColor(SyncManager.getStyling()?.navBarTintColor?: null))
        }

        notificationCloseButton.setOnClickListener {
            // The unread flag is cleared both when the view opens and when the user closes it, so
            // notifications stored in between are also treated as seen.
            SyncManager.setUnreadNotification(false, requireContext())
            this.dismiss()
        }
        SyncManager.setUnreadNotification(false, requireContext())
        initView(view)
        return view
    }

    var fcmUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { //when a new notification is received refresh list

            // Reloads the whole table instead of inserting only the new item, so headers, order
            // and deletions made elsewhere all come out consistent.
            val itemList = DatabaseHandler.DB.notificationDao().getAllNotificationsAsync()
                .toMutableList()
            // Sorting relies on Notification's own Comparable ordering. The header grouping below
            // expects the newest day to come first.
            itemList.sortDescending()
            val updatedList =
                getNotificationListWithHeaders(itemList)

            val dialogTitle: TextView? = view?.findViewById(R.id.notification_title)
            val recyclerView: RecyclerView? = view?.findViewById(R.id.notificationListView)
            // The result is empty exactly when the database has no notifications, because every
            // notification adds at least its own row.
            if (updatedList.isEmpty()) {
                val emptyStateLayout: ConstraintLayout? =
                    view?.findViewById(R.id.notification_inbox_empty_state_layout)
                emptyStateLayout?.setVisibility(View.VISIBLE)
                recyclerView?.setVisibility(View.GONE)
                dialogTitle?.setVisibility(View.GONE)
                isEmpty = true
            } else {
                val emptyStateLayout: ConstraintLayout? =
                    view?.findViewById(R.id.notification_inbox_empty_state_layout)
                emptyStateLayout?.setVisibility(View.GONE)
                recyclerView?.setVisibility(View.VISIBLE)
                dialogTitle?.setVisibility(View.VISIBLE)
                isEmpty = false
            }
            // The old adapter is detached before the new one is built. Stable ids are enabled
            // before the new adapter is attached because RecyclerView rejects that change once an
            // adapter has observers.
            recyclerView?.setAdapter(null)
            notificationRecyclerAdapter = null
            notificationRecyclerAdapter = NotificationItemRecyclerAdapter(
                ArrayList(updatedList),
                this@NotificationInboxFragment.context!!,
                this@NotificationInboxFragment
            )
            notificationRecyclerAdapter?.setHasStableIds(true)
            recyclerView?.setAdapter(notificationRecyclerAdapter)
            notificationRecyclerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Rows can be swiped left or right but not dragged: the drag flags are 0 and onMove always
     * refuses.
     */
    private var itemTouchHelper: ItemTouchHelper =
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                Log.d(TAG, "onMove - verticalItemTouchHelper")
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                Log.d(TAG, "Horizontal swipe")
                // Only notification rows are deleted. bindingAdapterPosition indexes the adapter's
                // mixed list of headers and notifications, so the item at that position can safely
                // be cast to Notification.
                if (viewHolder.itemViewType == NotificationItemRecyclerAdapter.RowType.LIST_ITEM.ordinal) {
                    val notification =
                        notificationRecyclerAdapter?.getList()!!
                            .get(viewHolder.bindingAdapterPosition) as Notification
                    // After deleting by id, the list is rebuilt from the database. For example,
                    // removing the only notification of a day also drops that day's header.
                    DatabaseHandler.DB.notificationDao()
                        .deleteNotificationByIdAsync(notification.id)
                    val itemList = DatabaseHandler.DB.notificationDao().getAllNotificationsAsync().toMutableList()
                    itemList.sortDescending()
                    val updatedList =
                        getNotificationListWithHeaders(itemList)
                    val recyclerView: RecyclerView? = view?.findViewById(R.id.notificationListView)
                    recyclerView?.setAdapter(null)
                    notificationRecyclerAdapter = null
                    notificationRecyclerAdapter = NotificationItemRecyclerAdapter(
                        ArrayList(updatedList),
                        requireContext(),
                        this@NotificationInboxFragment
                    )
                    notificationRecyclerAdapter?.setHasStableIds(true)
                    recyclerView?.setAdapter(notificationRecyclerAdapter)
                    notificationRecyclerAdapter?.notifyDataSetChanged()

                    // Unlike the broadcast refresh, this path also slides the delete-all button in
                    // or out depending on whether anything is left.
                    if (updatedList.isEmpty()) {
                        val emptyStateLayout: ConstraintLayout? =
                            view?.findViewById(R.id.notification_inbox_empty_state_layout)
                        emptyStateLayout?.setVisibility(View.VISIBLE)
                        recyclerView?.setVisibility(View.GONE)
                        val dialogTitle: TextView? = view?.findViewById(R.id.notification_title)
                        dialogTitle?.setVisibility(View.GONE)
                        hideDeleteAllButton()
                        isEmpty = true
                    } else {
                        val emptyStateLayout: ConstraintLayout? =
                            view?.findViewById(R.id.notification_inbox_empty_state_layout)
                        emptyStateLayout?.setVisibility(View.GONE)
                        recyclerView?.setVisibility(View.VISIBLE)
                        val dialogTitle: TextView? = view?.findViewById(R.id.notification_title)
                        dialogTitle?.setVisibility(View.VISIBLE)
                        showDeleteAllButton()
                        isEmpty = false
                    }
                } else {
                    // A swiped header is put back in place.
                    notificationRecyclerAdapter?.notifyItemChanged(viewHolder.bindingAdapterPosition)
                }
            }
        })

    var isEmpty = true
    /**
     * Sets up the list, the swipe handler, the delete-all button and the listeners that hide that
     * button. It fills the list from the database only when there is something to show.
     */
    private fun initView(view: View?) {
        var notificationList: MutableList<Notification> =
            DatabaseHandler.DB.notificationDao().getAllNotificationsAsync()
        val recyclerView: RecyclerView? = view?.findViewById(R.id.notificationListView)
        // A grid with a single column lays the rows out as a plain vertical list.
        val layoutManager = GridLayoutManager(requireContext(), 1)
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.addItemDecoration(NotificationItemRecyclerAdapter.NotificationItemDecoration())
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // The adapter starts empty and is given rows only in the non-empty branch below, so an
        // empty database leaves it empty and shows the empty-state layout instead.
        notificationRecyclerAdapter =
            NotificationItemRecyclerAdapter(
                ArrayList(),
                requireContext(),
                this@NotificationInboxFragment
            )
        notificationRecyclerAdapter?.setHasStableIds(true)

        recyclerView?.setAdapter(notificationRecyclerAdapter)

        val emptyStateLayout: ConstraintLayout? =
            view?.findViewById(R.id.notification_inbox_empty_state_layout)
        val dialogTitle: TextView? = view?.findViewById(R.id.notification_title)

        if (notificationList.isEmpty()) {
            emptyStateLayout?.setVisibility(View.VISIBLE)
            recyclerView?.setVisibility(View.GONE)
            dialogTitle?.setVisibility(View.GONE)
            isEmpty=true
        } else {
            emptyStateLayout?.setVisibility(View.GONE)
            recyclerView?.setVisibility(View.VISIBLE)
            dialogTitle?.setVisibility(View.VISIBLE)
            val itemList: MutableList<Notification> = notificationList.toMutableList()
            itemList.sortDescending()
            val updatedList: List<NotificationListViewItem> = getNotificationListWithHeaders(itemList)
            notificationRecyclerAdapter?.setNewObjectList(ArrayList(updatedList))
            notificationRecyclerAdapter?.notifyDataSetChanged()
            isEmpty=false
        }

        val deleteAllNotificationFab: MaterialButton? = view?.findViewById(R.id.delete_all_notification_fab)
        // Asks for confirmation first. Confirming deletes every row, rebuilds the adapter from the
        // now-empty table and shows the empty state. Cancelling only hides the button.
        deleteAllNotificationFab?.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.notification_delete_dialog_question)
                .setPositiveButton(
                    R.string.notification_delete_dialog_delete_all,
                    DialogInterface.OnClickListener { dialog, which ->
                        DatabaseHandler.DB.notificationDao()
                            .deleteAllNotificationsAsync()
                        var itemList: MutableList<Notification> =
                            DatabaseHandler.DB.notificationDao()
                                .getAllNotificationsAsync()
                                .toMutableList()
                        itemList.sortDescending()
                        val updatedList =
                            getNotificationListWithHeaders(itemList)
                        recyclerView?.setAdapter(null)
                        notificationRecyclerAdapter = null
                        notificationRecyclerAdapter =
                            NotificationItemRecyclerAdapter(
                                ArrayList(updatedList),
                                requireContext(),
                                this@NotificationInboxFragment
                            )
                        notificationRecyclerAdapter?.setHasStableIds(true)
                        recyclerView?.setAdapter(notificationRecyclerAdapter)
                        notificationRecyclerAdapter?.notifyDataSetChanged()
                        emptyStateLayout?.setVisibility(View.VISIBLE)
                        recyclerView?.setVisibility(View.GONE)
                        dialogTitle?.setVisibility(View.GONE)

                        isEmpty = true
                        hideDeleteAllButton()
                    }
                )
                .setNegativeButton(
                    R.string.notification_delete_dialog_cancel,
                    DialogInterface.OnClickListener { dialog, which ->
                        hideDeleteAllButton()
                    }
                )
                .show()
        }

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                Log.d(TAG, "onScroll dx: " + dx + "/dy: " + dy)
                super.onScrolled(recyclerView, dx, dy)
                // dy is the scroll distance of a single callback, not a running total. A jump of
                // 120 pixels in either direction hides the button, while several 40-pixel steps
                // never do.
                if (dy >= 100 || dy <= -100) {
                    Log.d(TAG, "hide delete button")
                    hideDeleteAllButton()
                }
            }
        })
        val mainLayout: ConstraintLayout? = view?.findViewById(R.id.inboxMainLayout)
        // A tap on the background layout outside the rows also hides the delete-all button.
        mainLayout?.setOnClickListener {
            Log.d(TAG, "mainLayout - onClick")
            hideDeleteAllButton()
        }
        // Returning false lets RecyclerView carry out the fling as usual. The listener only uses
        // it as a signal to hide the button.
        recyclerView?.setOnFlingListener(object : RecyclerView.OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                Log.d(TAG, "onFling")
                hideDeleteAllButton()
                return false
            }
        })
    }

    /**
     * Plays the slide-up animation on every call, even when the button is already visible.
     */
    private fun showDeleteAllButton() {
        val fab: MaterialButton = requireView().findViewById(R.id.delete_all_notification_fab)
        fab.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.bottom_up))
        fab.setVisibility(View.VISIBLE)
    }

    private fun hideDeleteAllButton() {
        val fab: MaterialButton = requireView().findViewById(R.id.delete_all_notification_fab)
        // This check ensures the slide-down animation plays only when the button is actually
        // showing, so repeated scroll or fling events do not replay it.
        if (fab.getVisibility() != View.GONE) {
            fab.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.bottom_down))
            fab.setVisibility(View.GONE)
        }
    }

    private fun addTestNotifications() {
        DatabaseHandler.DB.notificationDao()
            .deleteAllNotificationsAsync()
        val formatter: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
        var notification: Notification = Notification(
            id = 0,
            date = formatter.parse("19.05.2020 12:45")!!,
            title = "Test Notification 1",
            description = "Testing truncating of long texts with multiple line breaks which should be limited to two lines of text before being truncated. Therefore i can write whaterver i want here and you should not even be reading this as long as you obviously have been. Stop reading continue working!!!",
            icon = null,
            buttonLink = "https://app.example/content/15",
            image = "https://i.imgur.com/ePBFHbK.jpg",
            type = NotificationType.PUSH
        )

        DatabaseHandler.DB.notificationDao().insertAsync(notification)
        notification.title = "Test Notification 3"
        notification.date = formatter.parse("20.05.2020 08:15")
        notification.description = "test description / invalid link"
        notification.buttonLink = "https://dev.app.example/content/57897"
        notification.image = "https://i.imgur.com/qepZkSH.jpg"

        DatabaseHandler.DB.notificationDao().insertAsync(notification)
        notification.title = "Test Notification 2"
        notification.date = formatter.parse("19.05.2020 18:35")
        notification.description = "dummy description"
        notification.icon = "dice"
        notification.image = "https://i.imgur.com/zr0fLnu.jpg"
        notification.buttonLink = "https://dev.app.example/content/57"

        DatabaseHandler.DB.notificationDao().insertAsync(notification)


    }

    override fun onDestroy() {
        // Read flags are written first, so the badge update that follows runs after them. The cast
        // requires the host activity to be MainActivity.
        setUnreadMessagesToRead()
        val recyclerView: RecyclerView? = view?.findViewById(R.id.notificationListView)
        recyclerView?.setAdapter(null)
        notificationRecyclerAdapter = null
        (activity as MainActivity).updateNotificationBadgeInToolbar()
        super.onDestroy()
    }

    private fun setUnreadMessagesToRead() {
        for (notification in DatabaseHandler.DB.notificationDao()
            .getAllNotificationsAsync()) {
            // The check treats both false and null as unread. Only those rows are written back, so
            // notifications already read are left untouched.
            if (notification.isRead != true) {
                notification.isRead = true
                DatabaseHandler.DB.notificationDao().insertAsync(notification)
            }
        }
    }


    /**
     * Walks a list already sorted newest first and puts a header before the first notification of
     * each new calendar day. For example, three notifications spread over two days produce:
     * header, item, header, item, item. Every notification must have a non-null date.
     */
    private fun getNotificationListWithHeaders(itemList: List<Notification>): List<NotificationListViewItem> {
        val sectionDateFormatter: SimpleDateFormat = SimpleDateFormat(
            SECTION_HEADER_DATE_FORMAT_IOS,
            Locale.getDefault()
        )

        val resultsWithHeaders: MutableList<NotificationListViewItem> = ArrayList()
        var dailyDate: Calendar? = null
        for (notification in itemList) {
            val entityCalendar: Calendar = Calendar.getInstance()
            entityCalendar.setTime(notification.date!!)

            // dailyDate changes only when a header is added. Because the input is newest first,
            // each following item falls either on the same day, which gets no header, or on an
            // earlier day, which gets a new one.
            if (dailyDate == null || nextDailyHeader(dailyDate, entityCalendar)) {
                dailyDate = entityCalendar
                // The header text comes from the purely numeric pattern, so it looks the same in
                // every default locale.
                val currentDay: String = sectionDateFormatter.format(entityCalendar.getTime())
                val header =
                    NotificationSectionHeader(
                        currentDay
                    )
                resultsWithHeaders.add(header)
            }
            resultsWithHeaders.add(notification)
        }
        return resultsWithHeaders
    }

    /**
     * Returns true when toDate falls on an earlier calendar day than fromDate, comparing the year
     * first and then the day of the year. For example, from day 1 of a year to day 365 of the
     * previous year gives true. The same day or any later day gives false, so an item that is out
     * of order would end up under the previous header.
     */
    private fun nextDailyHeader(fromDate: Calendar?, toDate: Calendar?): Boolean {
        val toYear = toDate!!.get(Calendar.YEAR)
        val fromYear = fromDate!!.get(Calendar.YEAR)
        return toYear < fromYear ||
            (toYear == fromYear && toDate.get(Calendar.DAY_OF_YEAR) < fromDate.get(Calendar.DAY_OF_YEAR))
    }


}
