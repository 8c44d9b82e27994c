/*
 * Shows one timeline's postings in a Compose screen backed by TimelineViewModel, and lets the user
 * search, share, view images full screen, edit and delete postings. newInstance packs the timeline
 * id, title, back-button flag and an optional target posting into the arguments bundle. onCreate
 * reads that bundle, loads the timeline from the database and registers the result launchers.
 * onViewCreated then refreshes the list and passes the scroll target to the view model. The
 * composables read the view model's LiveData, and every posting action either calls the view model
 * or opens a FullscreenWebViewFragment whose callback reloads the timeline and user. The remaining
 * members route permission and file-chooser results back into the dialogs and web views that
 * requested them.
 */
package at.fenvaria.eventbert.ui.timeline

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.timeline.TimelinePosting
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.FullscreenWebViewFragment
import at.fenvaria.eventbert.ui.compose.HexToJetpackColor
import at.fenvaria.eventbert.ui.compose.TopBar
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.ImageShareUtils
import at.fenvaria.eventbert.util.webview.FilePickerContract
import at.fenvaria.eventbert.util.webview.FilePickerRequest
import at.fenvaria.eventbert.util.webview.FullscreenWebViewFragmentCallback
import com.bumptech.glide.Glide
import com.github.piasy.biv.view.BigImageView
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

/**
 * Create instances through newInstance: onCreate needs a non-null arguments bundle, and
 * onCreateView returns no view without one.
 */
class TimelineFragmentCompose : Fragment() {
    val TAG: String = TimelineFragmentCompose::class.java.simpleName

    /**
     * Handed to each FullscreenWebViewFragment opened here. When that dialog calls it, the user is
     * always reloaded and the posting list is reloaded only if refresh is true.
     */
    val fullscreenWebViewFragmentCallback = object :
        FullscreenWebViewFragmentCallback {
        override fun fullscreenWebViewFragmentCallback(refresh: Boolean) {
            Log.d(TAG, "fullscreenWebViewFragmentCallback")

            if (refresh) viewModel.updateTimeline(requireContext())
            viewModel.updateUser(requireContext())
        }
    }

    /**
     * Per-posting actions that the posting card wires to its edit and delete buttons.
     */
    interface TimelineMenuListener {
        fun onEditClick(postingId: Long)
        fun onDeleteClick(postingId: Long)
    }

    /**
     * URL of the image whose share is waiting for the storage permission. The big-image share
     * button sets it when permission is missing, and the permission callback reads it.
     */
    var shareRequestUrl: String? = null
    /**
     * Registered as a property initializer so that registration happens during construction,
     * before the fragment reaches STARTED, which the Activity Result API requires. On denial
     * nothing happens and shareRequestUrl keeps its value.
     */
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // The callback only arrives after the permission dialog closes, by which time the
                // share button handler has stored the URL.
                ImageShareUtils.startShareIntentFromImageUrl(shareRequestUrl!!, requireContext())
            }
        }

    /**
     * Edit opens the posting's edit URL in a full-screen web view dialog with the refresh
     * callback. Delete only asks the view model, and the list reload comes from the
     * postingWasDeleted observer set up in onCreate.
     */
    val timelineMenuListener = object : TimelineMenuListener {
        override fun onEditClick(postingId: Long) {
            val fragment =
                FullscreenWebViewFragment.newInstance(
                    viewModel.getEditPostingUrl(
                        postingId,
                        requireContext()
                    ), fullscreenWebViewFragmentCallback
                )
            // Uses childFragmentManager so the dialog belongs to this fragment; the tag is the
            // same one showFullScreenWebViewFragment uses.
            fragment.show(childFragmentManager.beginTransaction(), "FullscreenWebViewFragment")
        }

        override fun onDeleteClick(postingId: Long) {
            viewModel.deletePosting(postingId, requireContext())
        }
    }


    /**
     * Opens any URL in the full-screen web view dialog; the posting card uses it for its own page.
     */
    private fun showFullScreenWebViewFragment(
        url: String,
        fullscreenWebViewFragmentCallback: FullscreenWebViewFragmentCallback,
    ) {
        val fragment =
            FullscreenWebViewFragment.newInstance(url, fullscreenWebViewFragmentCallback)
        fragment.show(childFragmentManager.beginTransaction(), "FullscreenWebViewFragment")
    }

    /**
     * Assigned in onCreate. Lifecycle methods and composables use it afterwards, and any access
     * before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: TimelineViewModel
    var savedArguments: Bundle? = null

    val file_type: String = "image/*"
    var multiple_files = false
    /**
     * Pending WebView file-chooser callback. onFileChooserResult answers it exactly once and then
     * clears it.
     */
    var file_path: ValueCallback<Array<Uri>>? = null
    var file_data: ValueCallback<Uri>? = null
    /**
     * Camera photo URI string, used as the result when the chooser returns neither clip data nor a
     * data string.
     */
    var cam_file_data: String? = null
    /**
     * Receives the Uris delivered by filePickerLauncher.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null


    /**
     * Read from FRAGMENT_BACK in onCreate and passed into the compose tree, where it decides
     * whether TopBar gets a back handler.
     */
    var backEnabled: Boolean = false


    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        // Drops the scroll target from the arguments bundle so it is not applied again if these
        // arguments are read later.
        arguments?.remove(TIMELINE_TARGET_POSTING)
    }

    override fun onStart() {
        Log.d(TAG, "onStart")
        // Reloads the user on every start, because the own-posting check that shows the edit and
        // delete buttons compares author ids with currentUser.
        viewModel.updateUser(requireContext())
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        savedArguments = arguments
        // The !! throws when the fragment has no arguments. A bundle without TIMELINE yields -1,
        // which is passed to initializeTimelineFromDB unchanged.
        val timelineId = arguments?.getLong(TIMELINE, -1)!!

        backEnabled = arguments?.getBoolean(FRAGMENT_BACK, false) ?: false

        // The database must exist before the view model reads the timeline from it two lines
        // below.
        DatabaseHandler.createDBIfNecessary(requireContext())
        // ViewModelProvider(this) scopes the view model to this fragment, so it survives
        // configuration changes together with the fragment.
        viewModel = ViewModelProvider(this).get(TimelineViewModel::class.java)
        viewModel.initializeTimelineFromDB(timelineId)

        // Observed with the fragment as owner, not the view lifecycle. After a delete sets the
        // flag to true, the list is reloaded and the flag is reset so the same event is not
        // handled again.
        viewModel.postingWasDeleted.observe(this, Observer {
            if (it) {
                viewModel.updateTimeline(requireContext())
                viewModel.resetPostingWasDeleted()
            }
        })

        // Registered in onCreate, before STARTED, as the Activity Result API requires.
        fileChooserResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            onFileChooserResult(result)
        }

        // An empty selection is reported to filePathCallback as null instead of an empty array.
        filePickerLauncher = registerForActivityResult(
            FilePickerContract()
        ) { result ->
            if (result.isNotEmpty()) {
                filePathCallback?.onReceiveValue(result)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Both are null until onCreate assigns them.
     */
    var fileChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    var filePickerLauncher: ActivityResultLauncher<FilePickerRequest>? = null

    /**
     * Keys of the arguments bundle; the same keys are read in onCreate, onViewCreated and
     * onDestroy.
     */
    companion object {
        val TIMELINE = "timeline"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        val TIMELINE_TARGET_POSTING = "timeline_target_posting"

        /**
         * A targetPosting of -1 means none, in which case the pending deep-link target is used if
         * it is not -1. Example: newInstance("News", 5, null) with a deep-link target of 42 stores
         * TIMELINE 5, TITLE "News", FRAGMENT_BACK false and TIMELINE_TARGET_POSTING 42. The
         * deep-link value is not reset here; onViewCreated resets it.
         */
        fun newInstance(
            title: String?,
            timelineId: Long,
            fragmentBack: Boolean?,
            targetPosting: Long = -1
        ): TimelineFragmentCompose {
            Log.d("TimelineFragmentCompose", "newInstance")

            val composeFragment = TimelineFragmentCompose()
            val args = Bundle()
            args.putLong(TIMELINE, timelineId)
            args.putString(TITLE, title)
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)

            if (targetPosting != -1.toLong()) {
                Log.d("TimelineFragmentCompose", "argument targetPostingId: $targetPosting")
                args.putLong(TIMELINE_TARGET_POSTING, targetPosting)
            } else {
                if (DeepLinkParser.scrollToTimelinePosting != -1.toLong()) {
                    Log.d(
                        "TimelinePostingCompose",
                        "deeplinkparser targetPostingId: ${DeepLinkParser.scrollToTimelinePosting}"
                    )
                    args.putLong(TIMELINE_TARGET_POSTING, DeepLinkParser.scrollToTimelinePosting)
                }
            }
            composeFragment.arguments = args
            return composeFragment
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning a null view means onViewCreated is not called, so no refresh or scroll target
        // is set.
        if (arguments == null) return null

        // The debugging switch is static and applies to every WebView in the process; it is
        // enabled only when the application reports a debug build.
        WebView.setWebContentsDebuggingEnabled((requireActivity().application as MyApplication).isDebugBuild(requireContext()))

        val currentContext = this.requireContext()
        val composeView = ComposeView(currentContext)

        // The composition captures backEnabled as it is when the view is created.
        composeView.setContent {
            TimelineContentWrapper(backEnabled = backEnabled)
        }
        return composeView
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        // Resets the reaction progress indicator state each time the fragment resumes.
        viewModel.updateReactionProgressIndicatorState(-1L)
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        viewModel.updateTimeline(requireContext())
        // The !! throws without arguments. When the bundle has no target (-1), the pending
        // deep-link target is used instead.
        var scrollTarget = arguments?.getLong(TIMELINE_TARGET_POSTING, -1)!!
        if (scrollTarget == -1.toLong()) {
            scrollTarget = DeepLinkParser.getTimelineTargetPosting()
        }

        // Clears the deep-link target once it has been read, so a timeline opened later does not
        // scroll to the same posting.
        DeepLinkParser.setTimelineTargetPosting(-1)
        Log.d(TAG, "scrollTarget: $scrollTarget")
        // setScrollTarget receives a posting id; TimelineContent scrolls by the separate
        // scrollTargetIndex LiveData.
        viewModel.setScrollTarget(scrollTarget)
    }

    /**
     * Root composable. The initial values apply until each LiveData first emits: the default
     * title, search hidden, index -1 (no scroll) and an empty query.
     */
    @Composable
    fun TimelineContentWrapper(backEnabled: Boolean) {
        val timelineTitle by viewModel.timelineTitle.observeAsState(initial = stringResource(R.string.timeline_title))

        val showSearchState by viewModel.showSearchState.observeAsState(initial = false)
        val scrollTargetIndex by viewModel.scrollTargetIndex.observeAsState(initial = -1)
        val searchQueryState by viewModel.searchQueryState.observeAsState(initial = "")

        Scaffold(
            modifier = Modifier.background(colorResource(R.color.veryLightGray)),
            topBar = {
                TimelineTopBar(timelineTitle, backEnabled = backEnabled)
            },
            content = { paddingValues ->
                TimelineContent(
                    showSearchState,
                    paddingValues,
                    searchQueryState,
                    scrollTargetIndex,
                )
            }
        )
    }

    @Composable
    fun TimelineSearch(state: String, onSearchQuery: (String) -> Unit) {
        // Both values are remembered so they survive recomposition; showKeyboard limits the
        // keyboard to the first focus.
        val focusRequester = remember { FocusRequester() }
        val showKeyboard = remember { mutableStateOf(true) }
        val keyboardController = LocalTextInputService.current

        val colors = TextFieldDefaults.textFieldColors(
            focusedIndicatorColor = colorResource(android.R.color.transparent),
            unfocusedIndicatorColor = colorResource(android.R.color.transparent)
        )

        val shape = RoundedCornerShape(10.dp)

        TextField(
            value = state,
            onValueChange = { onSearchQuery(it) },
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .focusRequester(focusRequester)
                .onFocusChanged { focusState ->
                    // open the keyboard once when the field first gains focus
                    if (focusState.isFocused && showKeyboard.value) {
                        keyboardController?.showSoftwareKeyboard()
                        showKeyboard.value = false
                    }
                },
            leadingIcon = {
                Icon(Icons.Filled.Search, contentDescription = null)
            },
            trailingIcon = {
                if (state.isNotEmpty()) {
                    // The clear button appears only while the query is non-empty, and it sets the
                    // query to "".
                    IconButton(onClick = { onSearchQuery("") }) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            },
            singleLine = true,
            colors = colors,
            shape = shape
        )

        // The constant key makes this run once when the field enters composition. The focus
        // request then fires onFocusChanged, which opens the keyboard.
        LaunchedEffect("") {
            focusRequester.requestFocus()
        }
    }

    @Preview
    @Composable
    fun DefaultTimelineSearch() {
        TimelineSearch("", {})
    }

    @Composable
    fun TimelineTopBar(title: String?, backEnabled: Boolean) {
        // With SyncManager.styling present, the nav bar colors come from its hex values. Otherwise
        // black text on colorPrimary is used. The !! below require getColor to return non-null for
        // the styling values.
        val textColor: Color?
        val topbarColor: Color?

        if (SyncManager.styling != null) {
            textColor = HexToJetpackColor.getColor(SyncManager.styling?.navBarTitleColor)
            topbarColor = HexToJetpackColor.getColor(SyncManager.styling?.navBarBackgroundColor)
        } else {
            textColor = Color.Black
            topbarColor = colorResource(id = R.color.colorPrimary)
        }

        // A null title falls back to the timeline_title string.
        var _title = title
        if (_title == null) {
            _title = stringResource(id = R.string.timeline_title)
        }

        // With the back button enabled, TopBar shows it; otherwise the callback is passed as null.
        if (backEnabled) {
            TopBar(
                title = _title, titleColor = textColor!!,
                backgroundColor = topbarColor!!, actions = {TimelineTopBarAction() },
                onBackPressed = { requireActivity().onBackPressed() }
            )
        } else {
            TopBar(
                title = _title, titleColor = textColor!!,
                backgroundColor = topbarColor!!, actions = { TimelineTopBarAction() },
                onBackPressed = null
            )

        }
    }

    @Composable
    fun TimelineTopBarAction() {
        // Toggles showSearchState, which TimelineContent uses to show or hide the search field.
        IconButton(onClick = { viewModel.toggleSearch() }) {
            TimelineSearchIcon()
        }
    }

    @Composable
    fun TimelineSearchIcon() {
        Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.timeline_search))
    }

    /**
     * The search field when it is open, then the postings, scrolled to the target posting.
     */
    @Composable
    fun TimelineContent(showSearch: Boolean, paddingValues: PaddingValues, searchQuery: String, scrollTargetIndex: Int) {
        // postings is empty until the first emission. While currentUser is null, no posting counts
        // as the user's own.
        val postings by viewModel.postings.observeAsState(initial = emptyList())
        val currentUser by viewModel.currentUser.observeAsState()
        val listState = rememberLazyListState()
        // Keyed on the index, so it runs only when the index changes; negative values do nothing.
        // Example: index 3 scrolls the fourth posting to the top, and emitting 3 again does not
        // scroll again.
        LaunchedEffect(scrollTargetIndex) {
            if (scrollTargetIndex >= 0) listState.scrollToItem(scrollTargetIndex)
        }
        Column(Modifier.padding(paddingValues)) {
            // The search field sits in the same padded column above the list, so the list starts
            // below it.
            if (showSearch) TimelineSearch(searchQuery) { viewModel.setSearchQuery(it) }
            LazyColumn(state = listState) {
                // Keying by id keeps each row's state with its posting when the list changes.
                // LazyColumn throws if two postings share an id.
                items(postings, key = { it.id }) { posting ->
                    TimelinePostingItem(posting, currentUser != null && posting.author.id == currentUser?.id)
                }
            }
        }
    }

    /**
     * A posting (replies indented) with its author, time, text, image and reactions. Tapping it
     * opens its page; the image opens full screen; its own author may edit or delete it.
     */
    @Composable
    fun TimelinePostingItem(posting: TimelinePosting, ownPosting: Boolean) {
        // Computed on each composition and shared by the card click and the share button.
        val url = viewModel.getPostingUrl(posting.id, requireContext())
        // Replies, meaning postings with a non-null parent, get 32dp start padding instead of 8dp.
        Card(
            Modifier.fillMaxWidth()
                .padding(start = if (posting.parent != null) 32.dp else 8.dp, top = 8.dp, end = 8.dp)
                .clickable { showFullScreenWebViewFragment(url, fullscreenWebViewFragmentCallback) }
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Missing names become empty strings, so an author with neither name shows
                        // a single space.
                        Text("${posting.author.first_name.orEmpty()} ${posting.author.last_name.orEmpty()}", fontWeight = FontWeight.Bold)
                        posting.created_at?.let {
                            // The ISO parser converts the timestamp to the default time zone
                            // before it is printed. A string that is not ISO format throws during
                            // composition.
                            Text(DateTimeFormat.forPattern("dd.MM.yyyy HH:mm").print(ISODateTimeFormat.dateTimeParser().parseDateTime(it)),
                                fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                    // Shares the posting's web URL as plain text.
                    IconButton(onClick = { sendShareIntent(url) }) {
                        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.timeline_share))
                    }
                    if (ownPosting) {
                        IconButton(onClick = { timelineMenuListener.onEditClick(posting.id) }) {
                            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.timeline_edit))
                        }
                        IconButton(onClick = { timelineMenuListener.onDeleteClick(posting.id) }) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.default_delete_button))
                        }
                    }
                }
                posting.text?.let { Text(it) }
                // The factory creates the ImageView once. update runs on recomposition and loads
                // the image into it with Glide. Height is capped at 240dp, and a tap opens the
                // full-screen dialog.
                posting.image?.let { image ->
                    AndroidView(
                        factory = { ImageView(it).apply { adjustViewBounds = true } },
                        update = { Glide.with(it).load(image).into(it) },
                        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { showBigPictureDialog(image) }
                    )
                }
                // Deleted reactions are dropped and the rest are counted per type. Example: two
                // "like" and one "love" give "like 2  love 1", joined with two spaces. Nothing is
                // shown when no reactions remain.
                val reactions = posting.reactions.orEmpty().filter { !it.deleted }.groupingBy { it.type }.eachCount()
                if (reactions.isNotEmpty())
                    Text(reactions.entries.joinToString("  ") { "${it.key} ${it.value}" }, fontSize = 12.sp)
            }
        }
    }

    /**
     * Starts the send intent directly, without a chooser; FLAG_ACTIVITY_NEW_TASK is added to it.
     */
    private fun sendShareIntent(url: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(shareIntent)
    }

    /**
     * Builds a full-screen dialog with a zoomable BigImageView for the URL, plus close and share
     * buttons whose icons are tinted light gray.
     */
    private fun showBigPictureDialog(url: String) {
        val dialogBuilder = AlertDialog.Builder(context, R.style.FullscreenImageDialog)
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null root because the dialog supplies the parent.
        val content = layoutInflater.inflate(R.layout.dialog_big_image_fullscreen, null)
        dialogBuilder.setView(content)

        val bivImageView: BigImageView =
            content.findViewById<BigImageView>(R.id.bigImageView)
        bivImageView.setInitScaleType(BigImageView.INIT_SCALE_TYPE_CENTER_INSIDE)
        bivImageView.showImage(Uri.parse(url))
        val closeBtn = content.findViewById<ImageView>(R.id.exitBigImageViewButton)
        val shareBtn = content.findViewById<ImageView>(R.id.shareBigImageViewButton)

        val closeImg: Drawable? =
            ResourcesCompat.getDrawable(this.requireContext().resources, R.drawable.times, null)
        val shareImg: Drawable? = ResourcesCompat.getDrawable(
            this.requireContext().resources,
            R.drawable.share_square,
            null
        )

        // BlendModeColorFilter needs API 29; older devices use the PorterDuff overload with the
        // same color and mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            closeImg?.colorFilter =
                BlendModeColorFilter(android.graphics.Color.LTGRAY, BlendMode.SRC_ATOP)
            shareImg?.colorFilter =
                BlendModeColorFilter(android.graphics.Color.LTGRAY, BlendMode.SRC_ATOP)
        } else {
            closeImg?.setColorFilter(android.graphics.Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            shareImg?.setColorFilter(android.graphics.Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        }
        closeBtn.setImageDrawable(closeImg)
        shareBtn.setImageDrawable(shareImg)

        val dialog: AlertDialog = dialogBuilder.create()

        // The listeners are set after create() because they need the dialog instance.
        closeBtn.setOnClickListener {
            dialog.dismiss()
        }

        // With permission the image is shared at once. Otherwise the URL is stored, and the
        // launched permission request shares it from its callback when granted.
        shareBtn.setOnClickListener {
            if (checkForExternalStoragePermission()) {
                ImageShareUtils.startShareIntentFromImageUrl(url, requireContext())
            } else {
                shareRequestUrl = url
            }
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it launches the request
     * and returns false at once; the answer arrives later in requestPermissionLauncher.
     */
    private fun checkForExternalStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        requestPermissionLauncher.launch(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        return false
    }

    /**
     * Handles the StartActivityForResult result of the WebView file chooser. It first calls
     * setDoInitialSync(false), whatever the result; the cast throws if the host activity is not
     * MainActivity.
     */
    private fun onFileChooserResult(result: ActivityResult) {
        (requireActivity() as MainActivity).setDoInitialSync(false)
        if (result.resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "RESULT CANCELED")
            // On cancel, the pending callback is answered with null and cleared.
            file_path?.onReceiveValue(null)
            file_path = null
            return
        }

        val results: Array<Uri?>?

        if (result.resultCode == Activity.RESULT_OK) {

            Log.d(TAG, "RESULT OK")

            Log.d(TAG, "requestCode == ContentFragment.FILECHOOSER_RESULTCODE")

            // With no pending callback there is nothing to deliver.
            if (file_path == null) {
                return
            }

            var clipData: ClipData?
            var stringData: String? = null
            try {
                clipData = result.data?.clipData
                stringData = result.data?.dataString
            } catch (e: Exception) {
                clipData = null
            }

            // Without clip data or a data string, the camera file is the result. Clip data gives
            // one Uri per item, so three selected files give three Uris. Otherwise the single data
            // string is parsed.
            if (clipData == null && stringData == null && cam_file_data != null) {
                results = arrayOf(Uri.parse(cam_file_data))
            } else if (clipData != null) {
                val numSelectedFiles: Int = clipData.itemCount
                results = Array(numSelectedFiles) { i ->
                    clipData.getItemAt(i).uri
                }
            } else {
                results = arrayOf(Uri.parse(stringData))
            }
        } else {
            results = null
        }

        // Copies into a non-null list; the !! throws if any item Uri is null.
        val modifiableResults = ArrayList<Uri>()
        for (uri in results!!) {
            modifiableResults.add(uri!!)
        }

        // Delivers the result and then clears the callback so it is answered only once.
        file_path!!.onReceiveValue(modifiableResults.toTypedArray())
        file_path = null

    }

    /**
     * Returns true only when both storage and camera are granted. Otherwise it requests both with
     * request code 1 through ActivityCompat and returns false; the answer goes to the activity's
     * onRequestPermissionsResult.
     */
    fun file_permission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager
                .PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(), arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 1
            )
            return false
        } else return true
    }

    /**
     * Creates an empty temp file in the app's external Pictures directory, named "img_" plus a
     * yyyyMMdd_HHmmss timestamp, then random digits and ".jpg". getExternalFilesDir returns null
     * when external storage is unavailable, and the !! then throws.
     */
    @Throws(IOException::class)
    fun create_image(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName: String = "img_" + timeStamp + "_"
        val storageDir: File? =
            context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,
            ".jpg",
            storageDir!!
        )
    }

    /**
     * Same directory and null behavior as create_image, but with a "file_" prefix, a timestamp
     * from the pattern yyyy_mm_ss (year, minutes, seconds) and a ".3gp" suffix.
     */
    @Throws(IOException::class)
    fun create_video(): File {
        val timeStamp: String = SimpleDateFormat("yyyy_mm_ss").format(Date())
        val imageFileName: String = "file_" + timeStamp + "_"
        val storageDir: File? =
            context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName,
            ".3gp",
            storageDir!!
        )
    }
}
