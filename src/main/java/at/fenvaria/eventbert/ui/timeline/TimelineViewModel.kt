package at.fenvaria.eventbert.ui.timeline

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.timeline.Author
import at.fenvaria.eventbert.data.timeline.TimelinePosting
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import kotlinx.coroutines.launch
import org.joda.time.format.ISODateTimeFormat

/**
 * One timeline as stored: newest postings first, each followed by its replies, narrowed by the
 * search query. A sync of this timeline reloads it.
 */
class TimelineViewModel : ViewModel() {
    private var timelineId: Long = -1
    private var allPostings: List<TimelinePosting> = emptyList()
    private var scrollTarget: Long = -1

    private val _timelineTitle = MutableLiveData<String>()
    val timelineTitle: LiveData<String> get() = _timelineTitle
    private val _postings = MutableLiveData<List<TimelinePosting>>(emptyList())
    val postings: LiveData<List<TimelinePosting>> get() = _postings
    private val _showSearchState = MutableLiveData(false)
    val showSearchState: LiveData<Boolean> get() = _showSearchState
    private val _searchQueryState = MutableLiveData("")
    val searchQueryState: LiveData<String> get() = _searchQueryState
    private val _scrollTargetIndex = MutableLiveData(-1)
    val scrollTargetIndex: LiveData<Int> get() = _scrollTargetIndex
    private val _postingWasDeleted = MutableLiveData(false)
    val postingWasDeleted: LiveData<Boolean> get() = _postingWasDeleted
    private val _currentUser = MutableLiveData<Author?>()
    val currentUser: LiveData<Author?> get() = _currentUser
    /** The posting whose page was opened to react to it, until the timeline is reloaded; or -1. */
    private val _reactionProgressIndicatorState = MutableLiveData(-1L)
    val reactionProgressIndicatorState: LiveData<Long> get() = _reactionProgressIndicatorState

    private val timelineSynced: (Long) -> Unit = { id ->
        if (id == timelineId) viewModelScope.launch { initializeTimelineFromDB(id) }
    }

    init {
        SyncManager.timelineCallbacks.add(timelineSynced)
    }

    override fun onCleared() {
        SyncManager.timelineCallbacks.remove(timelineSynced)
    }

    fun initializeTimelineFromDB(timelineId: Long) {
        this.timelineId = timelineId
        val timeline = DatabaseHandler.getTimelineWithReactions(timelineId) ?: return
        timeline.timelineHeader.title?.let { _timelineTitle.value = it }
        val stored = timeline.postings.orEmpty().filter { !it.deleted }
            .sortedBy { it.created_at?.let { time -> ISODateTimeFormat.dateTimeParser().parseMillis(time) } ?: 0 }
        val replies = stored.filter { it.parent != null }.groupBy { it.parent }
        allPostings = stored.filter { it.parent == null }.reversed().flatMap { listOf(it) + replies[it.id].orEmpty() }
        updateReactionProgressIndicatorState(-1L)
        showPostings()
    }

    /** Syncs the timeline; the stored result is shown when the sync reports it. */
    fun updateTimeline(context: Context) {
        SyncManager.syncTimelineByIdWidthTokenCheck(timelineId, context)
    }

    /** The stored user at once, then the one signed in to the event when the backend answers. */
    fun updateUser(context: Context) {
        _currentUser.value = PreferenceHelper.getCurrentUser(context)
        SyncManager.syncCurrentUserWithTokenCheck(context) { _currentUser.value = PreferenceHelper.getCurrentUser(context) }
    }

    /** The posting's page, at the path app links to postings use. */
    fun getPostingUrl(postingId: Long, context: Context): String =
        SyncManager.getCurrentUrl(context) + "time_line/$timelineId/$postingId"

    fun getEditPostingUrl(postingId: Long, context: Context): String? = getPostingUrl(postingId, context) + "/edit"

    fun deletePosting(postingId: Long, context: Context) {
        SyncManager.deleteTimelinePosting(postingId, context) { deleted ->
            if (deleted) _postingWasDeleted.postValue(true)
        }
    }

    fun resetPostingWasDeleted() {
        _postingWasDeleted.value = false
    }

    fun updateReactionProgressIndicatorState(postingId: Long) {
        _reactionProgressIndicatorState.value = postingId
    }

    /** Scrolls to the posting while it is shown; -1 for none. */
    fun setScrollTarget(postingId: Long) {
        scrollTarget = postingId
        showPostings()
    }

    fun toggleSearch() {
        _showSearchState.value = _showSearchState.value != true
        if (_showSearchState.value != true) setSearchQuery("")
    }

    fun setSearchQuery(query: String) {
        _searchQueryState.value = query
        showPostings()
    }

    /** Postings whose text or author's name holds the query. */
    private fun showPostings() {
        val query = _searchQueryState.value.orEmpty()
        val shown = allPostings.filter {
            it.text.orEmpty().contains(query, ignoreCase = true) ||
                    "${it.author.first_name} ${it.author.last_name}".contains(query, ignoreCase = true)
        }
        _postings.value = shown
        _scrollTargetIndex.value = shown.indexOfFirst { it.id == scrollTarget }
    }
}
