/*
 * Shows agenda items in a WeekView calendar, one day at a time, with chevrons, swipes and a date
 * picker for moving between days that have items. Items come from SyncManager.agendaItemList,
 * which is copied into agendaItemList in onResume, in the sync callbacks and in onMonthChange.
 * onMonthChange turns the items of each requested month into WeekViewEvents, and setDateLimits
 * bounds the view to the span between the first and latest start times. The scroll position is
 * kept in the default SharedPreferences: saveScrollingState writes it in onPause,
 * restoreScrollingState reads it in scrollToDate, and onEventClick also stores the clicked event's
 * start. The fragment registers with SyncManager in onCreate and deregisters in onDestroy, so sync
 * results reach it only between those calls.
 */
package at.fenvaria.eventbert.ui.agenda

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AgendaItemSyncCallback
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.content.ContentObjectUtil
import at.fenvaria.eventbert.util.extensions.convertToLocalTime
import at.fenvaria.eventbert.weekview.DateTimeInterpreter
import at.fenvaria.eventbert.weekview.MonthLoader
import at.fenvaria.eventbert.weekview.WeekView
import at.fenvaria.eventbert.weekview.WeekViewEvent

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Response


/**
 * Acts as the WeekView's click, month and scroll listener, as SyncManager's agenda and styling
 * callback, and as the target of action-bar agenda controls. The swipe controls just call the
 * chevron handlers, and the long-press and styling callbacks do nothing.
 */
class AgendaFragment : Fragment(), WeekView.EventClickListener,
    MonthLoader.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener,
    WeekView.ScrollListener, AgendaItemSyncCallback, StylingSyncCallback, ActionBarAgendaControls {

    private val TAG = this.javaClass.simpleName

    /**
     * The view references are nullable because they are only assigned in onViewCreated, and until
     * then they stay null.
     */
    var scheduleView: WeekView? = null
    var agendaChevronLeft: ImageView? = null
    var agendaChevronRight: ImageView? = null
    var chevronLeft: Drawable? = null
    var chevronRight: Drawable? = null
    var agendaDailyHeader: TextView? = null
    var chevronDown: ImageView? = null
    /**
     * This is lateinit, so it must not be read before onViewCreated; the sync callbacks touch it
     * only after checking that view is non-null.
     */
    lateinit var loadingIndicator: ProgressBar
    var agendaHeaderLayout: ConstraintLayout? = null

    /**
     * Working copy of the agenda, empty until onResume, a sync callback or onMonthChange takes
     * SyncManager's list. AgendaItem is Comparable here, since min, max and sorted are used on it.
     */
    var agendaItemList: List<AgendaItem> = ArrayList()
    /**
     * When false, the next onAgendaSyncSuccess skips scrollToDate once and sets this back to true.
     */
    var scrollToDate = true

    /**
     * Stores a clicked event's start down to the minute under RESUME_DATE, for scrollToDate to
     * read back.
     */
    val resumeDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
    /**
     * Stores only the day under SCROLL_DATE; the hour is kept separately under SCROLL_HOUR as a
     * decimal string.
     */
    val scrollDateFormat = SimpleDateFormat("dd.MM.yyyy")

    /**
     * Rebuilt by parseEventDays on each onMonthChange and handed to the WeekView. It holds one
     * midnight Calendar per day that has an item.
     */
    var eventDays: ArrayList<Calendar> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(this.javaClass.simpleName, "onCreate")
        // Registered before any view exists, so a sync finishing early can arrive while the view
        // is still missing; the callbacks check view for that reason.
        SyncManager.registerAgendaCallback(this)
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.agenda_fragment, container, false)
        // disable toolbar
        root.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        agendaHeaderLayout = view.findViewById(R.id.agendaHeaderLayout)
        agendaChevronLeft = view.findViewById(R.id.agendaChevronLeft)
        agendaChevronRight = view.findViewById(R.id.agendaChevronRight)
        agendaDailyHeader = view.findViewById(R.id.currentDayHeader)
        chevronDown = view.findViewById(R.id.agendaHeaderChevronDown)

        chevronLeft = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.chevron_left, null)
        chevronRight = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.chevron_right, null)

        scheduleView = view.findViewById(R.id.scheduleView)
        loadingIndicator = view.findViewById(R.id.loadingIndicator)

        scheduleView?.run {
            setXScrollingSpeed(1f)
            setOnEventClickListener(this@AgendaFragment)
            setMonthChangeListener(this@AgendaFragment)
            setScrollListener(this@AgendaFragment)
            setVerticalFlingEnabled(true)
            setHorizontalFlingEnabled(true)
            setEventCornerRadius(10)
            setTimeTextSize(26)
            setLocationTextSize(26)
        }
        // The interpreter must be set up here because the header, the date dialog and the day
        // comparisons all format days through it.
        setupDateTimeInterpreter()
        // This needs scheduleView, so it runs only after the view has been looked up.
        updateHourHeight()

        agendaChevronLeft?.setOnClickListener {
            onAgendaLeft()
        }

        agendaChevronRight?.setOnClickListener {
            onAgendaRight()
        }

        agendaDailyHeader?.setOnClickListener {
            showDateSelectionDialog()
        }
    }

    /**
     * Scales the view's current hour height by agendaHourHeight as a percentage. For example, a
     * height of 120 with a value of 150 gives 120 × 1.5 = 180. Nothing changes when styling is
     * missing or the value is null or 0. Because the scale is applied to the current height rather
     * than a fixed base, each call multiplies the height again.
     */
    private fun updateHourHeight() {
        SyncManager.styling?.let {
            val viewHourHeight = scheduleView?.hourHeight
            Log.d(this.javaClass.simpleName, "Current hourHeight: $viewHourHeight")
            val stylingAgendaHourHeight = SyncManager.styling?.agendaHourHeight

            if (stylingAgendaHourHeight != null && stylingAgendaHourHeight != 0) {
                val newScheduleViewHourHeight = (viewHourHeight!! * (stylingAgendaHourHeight.toFloat() / 100)).toInt()
                scheduleView?.setNewHourHeight(newScheduleViewHourHeight)
                Log.d(this.javaClass.simpleName, "New hourHeight: ${scheduleView?.hourHeight}")
            }
        }
    }

    /**
     * Offers every day that has items as a list, marks the day now showing, and on a pick goes to
     * that day and scrolls to its earliest item. It returns at once when the view has no event
     * days.
     */
    private fun showDateSelectionDialog() {
        if (scheduleView?.eventDays.isNullOrEmpty())
            return
        val eventDays = scheduleView?.eventDays
        // This sorts the view's own eventDays list in place, not a copy.
        eventDays?.sort()
        // The first visible day is formatted the same way as the rows, so a plain string
        // comparison marks the current row.
        val today = scheduleView?.dateTimeInterpreter?.interpretDate(scheduleView?.firstVisibleDay)
        // Maps each formatted label back to its Calendar so a picked row can be turned back into a
        // date. parseEventDays already removed duplicate days, so no labels collide.
        val dateMap = HashMap<String, Calendar>()
        val dateList = ArrayList<String>()
        for (event in eventDays!!) {
            val day = scheduleView?.dateTimeInterpreter?.interpretDate(event)!!
            dateMap[day] = event
            dateList.add(day)
        }
        val dateStringList = dateList.toList()

        val adapter = object : ArrayAdapter<String>(
            requireContext(),
            R.layout.agenda_day_selection,
            android.R.id.text1,
            dateStringList
        ) {
            // Rows are recycled through convertView, so the check mark's visibility is set in both
            // branches; setting it in only one would leave stale marks.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                val day = getItem(position)
                val celendar = dateMap[day]
                val realDay = scheduleView?.dateTimeInterpreter?.interpretDate(celendar)
                textView.text = realDay
                if (day == today) {
                    view.findViewById<ImageView>(R.id.currentChoice).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.currentChoice).visibility = View.GONE
                }

                return view
            }
        }

        val builder = AlertDialog.Builder(requireContext())
        // Turns the earliest item's start into a fractional hour, so 9:30 gives 9 + 30/60 = 9.5.
        // The date is always found, because every row label is a key in dateMap.
        builder.setAdapter(adapter) { dialog, which ->
            val day = adapter.getItem(which)
            val date = dateMap[day]
            scheduleView?.goToDate(date)
            getTimeOfFirstEventOfTheDay(date!!)?.let { time ->
                var hour = time[Calendar.HOUR_OF_DAY].toDouble()
                if (time[Calendar.MINUTE] != 0)
                    hour += (time[Calendar.MINUTE] / 60.0)
                scheduleView?.goToHour(hour)
            }
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * If another part of the app has raised NEW_DATA_KEY, the fragment takes SyncManager's list
     * and clears the flag so this happens only once.
     */
    override fun onResume() {
        Log.d(TAG, "onResume")
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val newData = preferences.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        if (newData) {
            SyncManager.agendaItemList?.let { this.agendaItemList = it }
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        // A sync is requested only when the local list is empty and SyncManager holds a list that
        // is empty. A null SyncManager list requests nothing here. A custom_agenda_sync_url in
        // styling selects the alternate sync.
        if (agendaItemList.isEmpty() && SyncManager.agendaItemList != null) {
            if (SyncManager.agendaItemList != null && SyncManager.agendaItemList!!.isNotEmpty()) {
                agendaItemList = SyncManager.agendaItemList!!
                setDateLimits()
            } else {
                val url = SyncManager.styling?.eventApp?.custom_agenda_sync_url
                if (url == null) {
                    SyncManager.syncAgendaWithTokenCheck(requireContext())
                } else {
                    SyncManager.syncAlternateAgenda(requireContext(), false)
                }
            }
        }

        // With items present, the date bounds are reapplied and the view is positioned again on
        // every resume.
        if (agendaItemList.isNotEmpty()) {
            setDateLimits()
            scrollToDate()
        }
        super.onResume()
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        // This saves the position so that scrollToDate can restore it through
        // restoreScrollingState on the next resume.
        saveScrollingState()
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        SyncManager.deregisterAgendaCallback(this)
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }


    /**
     * A saved SCROLL_DATE and SCROLL_HOUR always win. Otherwise the target starts at the current
     * day and hour, is moved to the first item when now lies outside the agenda, and is then
     * overridden by RESUME_DATE if one is set.
     */
    private fun scrollToDate() {
        // if no scrolling state is restored scroll to the date of the conference.
        if (!restoreScrollingState()) {
            if (agendaItemList.isNotEmpty()) {
                val latestTime = agendaItemList.maxOrNull()?.agendaItemHeader?.startTime
                val firstEventOfConference = agendaItemList.minOrNull()?.agendaItemHeader?.startTime
                val now = Calendar.getInstance()
                val currentDateandTime = Calendar.getInstance()
                var time = currentDateandTime[Calendar.HOUR_OF_DAY].toDouble()

                // When now is before the first item's start or after the latest item's start, the
                // view jumps to the first item's day at its whole hour (09:45 gives 9.0) and hides
                // the now line.
                if (firstEventOfConference != null && latestTime != null && now.before(firstEventOfConference) || now.after(latestTime)) {
                    // Only the year, month and day are replaced; the hour to show is passed
                    // separately through goToHour.
                    currentDateandTime.set(
                        firstEventOfConference!![Calendar.YEAR],
                        firstEventOfConference[Calendar.MONTH],
                        firstEventOfConference[Calendar.DAY_OF_MONTH]
                    )
                    time = firstEventOfConference[Calendar.HOUR_OF_DAY].toDouble()
                    scheduleView?.setShowNowLine(false)
                }

                // resume scrolling state
                val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                // RESUME_DATE is written by onEventClick, so after opening an item, a return with
                // no saved scroll state lands on that item's day and whole hour.
                val dateTimeString = preferences.getString(RESUME_DATE, "") ?: ""
                if (dateTimeString.isNotEmpty()) {
                    val dateTime: Date = resumeDateFormat.parse(dateTimeString)!!
                    val resumeDateTime = Calendar.getInstance()
                    resumeDateTime.time = dateTime
                    currentDateandTime.set(
                        resumeDateTime[Calendar.YEAR],
                        resumeDateTime[Calendar.MONTH],
                        resumeDateTime[Calendar.DAY_OF_MONTH]
                    )
                    time = resumeDateTime[Calendar.HOUR_OF_DAY].toDouble()
                }

                // The view scrolls to the hour, then goes to the date, then reloads so the new
                // position is drawn.
                scheduleView?.goToHour(time)
                scheduleView?.goToDate(currentDateandTime)
                scheduleView?.reload()
            }
        }
    }

    /**
     * Dates are formatted as full weekday, day, month name and year in the default locale. The
     * same string serves as header text and as the date dialog's key. Hours appear without
     * padding, so 9 gives "9:00".
     */
    private fun setupDateTimeInterpreter() {
        scheduleView?.setDateTimeInterpreter(object : DateTimeInterpreter {
            override fun interpretDate(date: Calendar): String {
                return SimpleDateFormat(
                    "EEEE, dd MMMM yyyy",
                    Locale.getDefault()
                ).format(date.time)
            }

            override fun interpretTime(hour: Int): String {

                return "$hour:00"
            }
        })
    }


    /**
     * The month argument counts from 1, while Calendar.MONTH counts from 0, hence the -1; month 3
     * matches Calendar.MONTH 2. An event matches if either its start or its end falls in that year
     * and month.
     */
    private fun eventMatches(event: WeekViewEvent, year: Int, month: Int): Boolean {
        return event.startTime[Calendar.YEAR] == year && event.startTime[Calendar.MONTH] == month - 1 || event.endTime[Calendar.YEAR] == year && event.endTime[Calendar.MONTH] == month - 1
    }

    /**
     * Bounds the WeekView from the smallest item's start to the largest item's start. It clones
     * both times so that adding days never changes the items' own Calendars.
     */
    fun setDateLimits() {
        if (agendaItemList.isNotEmpty()) {
            val latestTime = agendaItemList.maxOrNull()!!.agendaItemHeader.startTime
            val firstEventOfConference = agendaItemList.minOrNull()!!.agendaItemHeader.startTime
            if (latestTime != null && firstEventOfConference != null) {
                var minDate = firstEventOfConference.clone() as Calendar
                var maxDate = latestTime.clone() as Calendar

                if (minDate.after(maxDate)) {
                    minDate = maxDate
                }

                if (maxDate.before(minDate)) {
                    minDate.add(Calendar.DAY_OF_MONTH, 1)
                    maxDate = minDate
                }
                // When both bounds are the same instant, as with a single item, the maximum moves
                // one day later so the range is not empty.
                if (maxDate == minDate) {
                    maxDate.add(Calendar.DAY_OF_MONTH, 1)
                }

                // Both limits are cleared before the new pair is set, so none of the old bounds
                // remains in effect.
                scheduleView?.run {
                    setMinDate(null)
                    setMaxDate(null)
                    setMinDate(minDate)
                    setMaxDate(maxDate)
                }
            }
        }
    }

    /**
     * Moves to the previous day that has items rather than the previous calendar day, and only
     * when the view accepts the day before as valid. A match needs firstVisibleDay to equal an
     * eventDays entry exactly, and those entries are set to midnight by parseEventDays.
     */
    override fun onAgendaLeft() {
        if (scheduleView == null) {
            // The view is looked up again when needed, since this can be called from the action
            // bar whenever scheduleView is still null.
            scheduleView = this.view?.findViewById(R.id.scheduleView)
        }
        val firstVisibleDate = scheduleView?.firstVisibleDay
        val nextDay = Calendar.getInstance()
        nextDay.time = firstVisibleDate!!.time
        nextDay.add(Calendar.DATE, -1)

        if (scheduleView?.dateIsValid(nextDay) == true)
            scheduleView?.eventDays?.forEachIndexed { index, day ->
                if (day == firstVisibleDate && index > 0) {
                    val newDate = scheduleView?.eventDays!![index - 1]
                    scheduleView?.goToDate(newDate)
                    val time = getTimeOfFirstEventOfTheDay(scheduleView?.eventDays!![index - 1])
                    if (time != null) {
                        var hour: Double
                        // If the target day's earliest item is today, the view scrolls to the
                        // current time instead; at 14:45 that gives 14 + 45/60 = 14.75.
                        if (DateUtils.isToday(time.timeInMillis)) {
                            val currentTime = Calendar.getInstance()
                            hour = currentTime[Calendar.HOUR_OF_DAY].toDouble()
                            if (currentTime[Calendar.MINUTE] != 0)
                                hour += (currentTime[Calendar.MINUTE] / 60.0)
                        } else {
                            hour = time[Calendar.HOUR_OF_DAY].toDouble()
                            if (time[Calendar.MINUTE] != 0)
                                hour += (time[Calendar.MINUTE] / 60.0)
                        }
                        scheduleView?.goToHour(hour)
                    }
                }
            }
    }

    /**
     * This mirrors onAgendaLeft, moving to the next day with items. It too starts from the first
     * visible day, and the index check stops at the last event day.
     */
    override fun onAgendaRight() {
        if (scheduleView == null) {
            scheduleView = this.view?.findViewById(R.id.scheduleView)
        }
        val lastVisibleDate = scheduleView?.firstVisibleDay
        val nextDay = Calendar.getInstance()
        nextDay.time = lastVisibleDate!!.time
        nextDay.add(Calendar.DATE, +1)

        if (scheduleView?.dateIsValid(nextDay) == true)
            scheduleView?.eventDays?.forEachIndexed { index, day ->

                if (day == lastVisibleDate) {
                    if (index < (scheduleView?.eventDays?.lastIndex ?: -1)) {

                        val time = getTimeOfFirstEventOfTheDay(scheduleView?.eventDays!![index + 1])
                        scheduleView?.goToDate(scheduleView?.eventDays!![index + 1])
                        if (time != null) {
                            var hour: Double
                            if (DateUtils.isToday(time.timeInMillis)) {
                                val currentTime = Calendar.getInstance()
                                hour = currentTime[Calendar.HOUR_OF_DAY].toDouble()
                                if (currentTime[Calendar.MINUTE] != 0)
                                    hour += (currentTime[Calendar.MINUTE] / 60.0)
                            } else {
                                hour = time[Calendar.HOUR_OF_DAY].toDouble()
                                if (time[Calendar.MINUTE] != 0)
                                    hour += (time[Calendar.MINUTE] / 60.0)
                            }
                            scheduleView?.goToHour(hour)
                        }
                    }
                }
            }
    }

    /**
     * Styling results are ignored here; the hour height is read from SyncManager.styling only in
     * onViewCreated.
     */
    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {}

    /**
     * Does not read the response and takes the list from SyncManager instead. It does nothing if
     * the fragment has no activity or view, since the views and requireContext would not be
     * usable.
     */
    override fun onAgendaSyncSuccess(
        call: Call<List<AgendaItemDto>?>,
        response: Response<List<AgendaItemDto>?>
    ) {
        Log.d(this::class.java.simpleName, "onAgendaSyncSuccess")
        // check if fragment is attached
        if (activity == null || view == null)
            return
        loadingIndicator.visibility = View.GONE

        SyncManager.agendaItemList?.let { this.agendaItemList = it }
        // Once data_fetched is set, onMonthChange stops requesting syncs even if SyncManager's
        // list is empty but non-null.
        SyncManager.data_fetched = true

        setDateLimits()

        scheduleView?.notifyDatasetChanged()
        scheduleView?.reload()

        if (scrollToDate)
            scrollToDate()
        else
            scrollToDate = true
    }

    /**
     * On failure, any cached SyncManager list is still shown. Unlike the success path, it does not
     * call reload and always scrolls, whatever scrollToDate says.
     */
    override fun onAgendaSyncFailure(call: Call<List<AgendaItemDto>?>?, t: Throwable) {
        Log.d(this::class.java.simpleName, "onAgendaSyncFailure")
        // check if fragment is attached
        if (activity == null || view == null)
            return
        loadingIndicator.visibility = View.GONE
        var list = SyncManager.agendaItemList
        if (!list.isNullOrEmpty()) {
            agendaItemList = list
            setDateLimits()
            scheduleView?.notifyDatasetChanged()
            SyncManager.data_fetched = true
            scrollToDate()
        } else {
            Log.d(this.javaClass.simpleName, "no agenda items")
        }
    }

    /**
     * Saves the clicked start for scrollToDate, then loads the full item from the database by
     * event id. Published, undeleted content decides whether anything opens. An item with exactly
     * one raw entry opens that entry's URL, and one with more opens a list.
     */
    override fun onEventClick(event: WeekViewEvent?, eventRect: RectF?) {
        if (event != null) {
            // persist start time
            val dateTimeString = resumeDateFormat.format(event.startTime!!.time)
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(RESUME_DATE, dateTimeString).apply()
            val agendaItem = DatabaseHandler.getAgendaItemWithRoomsById(event.id, requireContext())!!
            if (agendaItem.content != null) {
                val content = ContentObjectUtil.getPublishedUndeletedContent(agendaItem.content)
                if (content.isEmpty())
                    return
                // The count is taken from the unfiltered content, so two entries with one deleted
                // still open the list fragment, which shows only the remaining one.
                if (agendaItem.content?.size == 1) {
                    val url = agendaItem.content!![0].contentUrl
                    if (url.isNotEmpty()) (activity as MainActivity).addChildFragment(
                        ContentFragment.newInstance(
                            agendaItem.agendaItemHeader.type.title + " / " + agendaItem.agendaItemHeader.name,
                            url,
                            null,
                            fragmentBack = true,
                            false
                        )
                    )
                } else if (agendaItem.content!!.size > 1) (activity as MainActivity).addChildFragment(
                        ContentListFragment.newInstance(
                            ArrayList(content),
                            agendaItem,
                            agendaItem.agendaItemHeader.headerImg,
                            agendaItem.agendaItemHeader.type.title + " / " + agendaItem.agendaItemHeader.name,
                            ContentListFragment.Companion.ListType.AGENDA_LIST,
                            fragmentBack = true,
                            disableSwipeToRefresh = false
                        )
                    )
            }
        }
    }

    /**
     * WeekView calls this for each month it needs and shows the returned events. Each call also
     * refreshes agendaItemList and eventDays, and may start a sync when nothing has been fetched
     * yet.
     */
    override fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent> {
        val newEvents: ArrayList<WeekViewEvent> = ArrayList<WeekViewEvent>()
        val useLocalTimeZone = SyncManager.styling?.agendaIgnoreTimeZones ?: false

        if (SyncManager.agendaItemList != null && SyncManager.agendaItemList!!.isNotEmpty()) {
            agendaItemList = SyncManager.agendaItemList!!
        } else if (!SyncManager.data_fetched || SyncManager.agendaItemList == null) {
            val url = SyncManager.styling?.eventApp?.custom_agenda_sync_url
            if (url == null) {
                SyncManager.syncAgendaWithTokenCheck(requireContext())
            } else {
                SyncManager.syncAlternateAgenda(requireContext(), false)
            }
        }

        // parse event dates
        scheduleView?.eventDays = parseEventDays()

        // Keeps only undeleted items whose start or end lies in the requested month.
        // agendaItemHeader is passed to eventMatches, so it is itself a WeekViewEvent.
        var filteredList = ArrayList<AgendaItem>()

        agendaItemList.map {
            if (!it.agendaItemHeader.deleted) {
                if (eventMatches(
                        it.agendaItemHeader,
                        newYear,
                        newMonth
                    )
                ) filteredList.add(it)
            }
        }
        if (filteredList.isNotEmpty()) {
            filteredList = ArrayList(filteredList.sorted())
            scheduleView?.notifyDatasetChanged()
        }

        for (evt in filteredList) {
            val weekViewEvent: WeekViewEvent
            // When agendaIgnoreTimeZones is set, the start and end are converted with
            // convertToLocalTime first; otherwise both branches build the same event. A null
            // seqnbr would fail at the !!.
            if (useLocalTimeZone) {
                weekViewEvent = WeekViewEvent(evt.agendaItemHeader.id, evt.agendaItemHeader.name, evt.agendaItemHeader.location, evt.agendaItemHeader.startTime.convertToLocalTime , evt.agendaItemHeader.endTime.convertToLocalTime, evt.agendaItemHeader.isAllDay, evt.agendaItemHeader.seqnbr!!.toLong())
                weekViewEvent.setColor(evt.agendaItemHeader.color)
                weekViewEvent.setTextColor(evt.agendaItemHeader.textColor)
            } else {
                weekViewEvent = WeekViewEvent(evt.agendaItemHeader.id, evt.agendaItemHeader.name, evt.agendaItemHeader.location, evt.agendaItemHeader.startTime, evt.agendaItemHeader.endTime, evt.agendaItemHeader.isAllDay, evt.agendaItemHeader.seqnbr!!.toLong())
                weekViewEvent.setColor(evt.agendaItemHeader.color)
                weekViewEvent.setTextColor(evt.agendaItemHeader.textColor)
            }

            newEvents.add(weekViewEvent)
        }

        return newEvents
    }

    /**
     * Reduces each item's start to midnight so items on one day share one entry; 09:00 and 14:00
     * on the same day give a single Calendar. contains works through Calendar.equals, and the
     * result is sorted. It reads SyncManager's list and, unlike onMonthChange, does not skip
     * deleted items.
     */
    private fun parseEventDays(): ArrayList<Calendar> {
        // eventDays are days without hours -> avoid duplicates -> contains
        eventDays = ArrayList<Calendar>()
        SyncManager.agendaItemList?.map {
            val eventDay = Calendar.getInstance()
            eventDay.time = it.agendaItemHeader?.startTime?.time
            // set HOURS to zero
            eventDay[Calendar.HOUR_OF_DAY] = 0
            eventDay[Calendar.MINUTE] = 0
            eventDay[Calendar.SECOND] = 0
            eventDay[Calendar.MILLISECOND] = 0

            if (!eventDays.contains(eventDay))
                eventDays.add(eventDay)
        }
        eventDays.sort()
        return eventDays
    }

    /**
     * Returns the earliest start among undeleted items on the given day, or null if there are
     * none. The result is the item's own Calendar, which callers only read.
     * SyncManager.agendaItemList must be non-null here.
     */
    private fun getTimeOfFirstEventOfTheDay(date: Calendar): Calendar? {
        var firstEvent: Calendar? = null
        SyncManager.agendaItemList!!.map {
            if (!it.agendaItemHeader.deleted) {
                if (isSameDay(date, it.agendaItemHeader.startTime!!)) {
                    if (firstEvent == null) firstEvent = it.agendaItemHeader.startTime
                    else {
                        if (it.agendaItemHeader.startTime!!.time.before(firstEvent!!.time)) {
                            firstEvent = it.agendaItemHeader.startTime
                        }
                    }
                }
            }
        }
        return firstEvent
    }

    override fun onEmptyViewLongPress(time: Calendar?) {

    }

    override fun onEventLongPress(event: WeekViewEvent?, eventRect: RectF?) {

    }

    /**
     * Returns true only when both keys hold values, after moving the view to the saved day and
     * fractional hour. A malformed date string throws ParseException to the caller.
     */
    @Throws(ParseException::class)
    fun restoreScrollingState(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val dateString = preferences.getString(SCROLL_DATE, "")!!
        val timeString = preferences.getString(SCROLL_HOUR, "")!!
        if (dateString.isNotEmpty() && timeString.isNotEmpty()) {
            val date: Date = scrollDateFormat.parse(dateString)!!
            val currentDateandTime = Calendar.getInstance()
            currentDateandTime.time = date
            scheduleView?.goToDate(currentDateandTime)
            val firstVisibleHour = timeString.toDouble()
            scheduleView?.goToHour(firstVisibleHour)
            return true
        }
        return false
    }

    /**
     * Nothing is written while the view has no first visible day, so the previous saved state
     * stays.
     */
    private fun saveScrollingState() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val firstVisibleDay = scheduleView?.firstVisibleDay
        val firstVisibleHour = scheduleView?.getFirstVisibleHour()

        if (firstVisibleDay != null) {
            val date = scrollDateFormat.format(firstVisibleDay.time)
            preferences.edit().putString(SCROLL_HOUR, firstVisibleHour.toString()).apply()
            preferences.edit().putString(SCROLL_DATE, date).apply()
        }
    }


    /**
     * Updates the header text to the new day and tints the header, arrow and chevrons with
     * settingsButtonColor, or with black when styling has none. Each chevron turns light grey when
     * the neighbouring calendar day is outside the view's valid range.
     */
    override fun onFirstVisibleDayChanged(
        newFirstVisibleDay: Calendar?,
        oldFirstVisibleDay: Calendar?
    ) {
        if (scheduleView == null) return
        newFirstVisibleDay?.let {
            // color for buttons
            var buttonsColor = Color.BLACK

            SyncManager.styling?.settingsButtonColor?.let {
                buttonsColor = Color.parseColor(it)
            }

            agendaDailyHeader?.text = scheduleView?.dateTimeInterpreter?.interpretDate(it)
            agendaDailyHeader?.setTextColor(buttonsColor)
            chevronDown?.setColorFilter(buttonsColor, PorterDuff.Mode.SRC_IN)
            val nextDay = Calendar.getInstance()
            nextDay.time = it.time
            nextDay.add(Calendar.DATE, -1)
            when {
                scheduleView?.dateIsValid(nextDay) == true -> {
                    agendaChevronLeft?.setColorFilter(buttonsColor, PorterDuff.Mode.SRC_IN)
                }
                else -> agendaChevronLeft?.setColorFilter(
                    Color.LTGRAY,
                    PorterDuff.Mode.SRC_IN
                )
            }

            nextDay.time = it.time
            nextDay.add(Calendar.DATE, +1)
            when {
                scheduleView?.dateIsValid(nextDay) == true -> {
                    agendaChevronRight?.setColorFilter(buttonsColor, PorterDuff.Mode.SRC_IN)
                }
                else -> agendaChevronRight?.setColorFilter(
                    Color.LTGRAY,
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    override fun onAgendaSwipeLeft() {
        onAgendaLeft()
    }

    override fun onAgendaSwipeRight() {
        onAgendaRight()
    }

    /**
     * Two calendars are compared by year and day of year, each in its own time zone, and the time
     * of day is ignored.
     */
    private fun isSameDay(date1: Calendar, date2: Calendar): Boolean {
        return (date1[Calendar.YEAR] == date2[Calendar.YEAR]) && (date1[Calendar.DAY_OF_YEAR] == date2[Calendar.DAY_OF_YEAR])
    }


    /**
     * TITLE is the argument key used by newInstance; the other three are SharedPreferences keys
     * shared by the scroll and resume logic.
     */
    companion object {
        val TITLE = "title"
        val RESUME_DATE = "resume_date"
        val SCROLL_DATE = "scroll_date"
        val SCROLL_HOUR = "scroll_hour"

        fun newInstance(title: String?): AgendaFragment {
            val fragment = AgendaFragment()
            val args = Bundle()
            args.putString(TITLE, title)
            fragment.arguments = args
            return fragment
        }

        /**
         * Clearing all three keys makes the next scrollToDate fall back to the current time or the
         * first item.
         */
        fun resetSavedScrollingStates(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().remove(SCROLL_DATE).apply()
            preferences.edit().remove(SCROLL_HOUR).apply()
            preferences.edit().remove(RESUME_DATE).apply()
        }
    }
}
