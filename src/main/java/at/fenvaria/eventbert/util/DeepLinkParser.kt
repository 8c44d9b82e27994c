/*
 * Routes links that the app receives or shows. It turns app and reminder links into fragments or
 * saved reminders, and turns outside links such as mail, phone, social media, PDF and foreign-host
 * links into intents. It also maps parsed content, quiz and timeline IDs to menu items.
 * handleAppLink is the entry point for app links. It stores any fragment it builds in
 * linkFragment, which the caller collects once with getAndClearLastLinkFragment. Reminder links
 * first check the notification permission through callingFragment, then go through
 * handleFavoriteAction and setFavorite. setFavorite reloads favoriteList before the overlap checks
 * read it. Cross-screen targets are handed over in shared preferences: the blog and content IDs
 * are set by getMenuItemIdByContentId and read back later, with -1 meaning none.
 */
package at.fenvaria.eventbert.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.EVBBaseFragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment

import com.google.gson.Gson

import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.Interval

object DeepLinkParser {
    /**
     * Taken from the object's own class, so every log line carries this object's simple class
     * name.
     */
    val TAG = this::class.java.simpleName

    // hosts whose links are not opened as external links
    val alternativeHostUrls: ArrayList<String> =
        arrayListOf("https://partner-host.example/")

    // additional hosts whose links are handled as app links
    val alternativeDeepLinkHosts: ArrayList<String> =
        arrayListOf("https://app.eventhost.example/")

    /**
     * Must be set by the screen that passes links in. handleAppLink uses it to check and request
     * the notification permission, and on API 33+ a reminder link is not handled when it is null.
     */
    var callingFragment: EVBBaseFragment? = null
    /**
     * Holds the fragment built by the last handled app link until getAndClearLastLinkFragment
     * takes it. A later link overwrites it.
     */
    var linkFragment: Fragment? = null
    /**
     * Snapshot of saved favorites. setFavorite fills it and the dialog buttons edit it;
     * checkIfAlreadyFavorite and getConflictingFavorite read it and see no favorites while it is
     * null.
     */
    var favoriteList: ArrayList<Favorite>? = null

    /**
     * Posting to scroll to on the timeline; -1 means no target.
     */
    var scrollToTimelinePosting: Long = -1

    /**
     * Preference keys under which the content ID picked by getMenuItemIdByContentId is stored for
     * the target screen.
     */
    const val NAVIGATE_TO_BLOG_ID = "navigate_to_blog_id"
    const val NAVIGATE_TO_CONTENT_ID = "navigate_to_content_id"

    /**
     * Stores the posting in object state only, so it lasts as long as the process does.
     */
    fun setTimelineTargetPosting(postingId: Long) {
        scrollToTimelinePosting = postingId
    }

    /**
     * @return timelineTargetPosting or -1
     */
    fun getTimelineTargetPosting(): Long {
        return scrollToTimelinePosting
    }

    fun isValidAlternateDeepLinkHost(host: String): Boolean {
        for (url in alternativeDeepLinkHosts) {
            if (url.contains(host)) {
                return true
            }
        }
        return false
    }

    fun startWithValidHost(url: String): Boolean {
        for (addressUrl in alternativeDeepLinkHosts) {
            if (url.startsWith(addressUrl)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true when the link was taken as an app link and false when the caller should treat
     * it some other way. The checks run in order: quiz, then reminder, then agenda item, and the
     * first branch that returns ends the call. A built fragment is not shown here; it is left in
     * linkFragment.
     */
    fun handleAppLink(context: Context, url: String?, buildConfigHostUrl: String): Boolean {
        val gson = Gson()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored current host overrides the build-time host, so links to a host switched at
        // runtime are still recognised.
        val host: String? =
            sharedPreferences.getString("current_host_url", buildConfigHostUrl)
        Log.d(TAG, "handle app link: $url")
        // A null URL skips every branch and yields false.
        url?.let {
            // Only links with the deep-link scheme, the current host or an alternative deep-link
            // host go on to the branches below.
            if (!(it.startsWith(context.getString(R.string.DEEP_LINK_SCHEME)) || it.startsWith(host!!) || startWithValidHost(
                    it
                ))
            ) {
                return false
            }
            // Quiz links count as handled as soon as a quiz ID is present, even when no quiz with
            // that ID is stored; in that case no fragment is set.
            if (it.contains(context.getString(R.string.deep_link_start_quiz))) {
                val uri = it.toUri()
                val quizId = uri.getQueryParameter(context.getString(R.string.deep_link_start_quiz_id))
                if (!quizId.isNullOrEmpty()) {
                    // The quiz is handed to QuizFragment as its Gson JSON form.
                    val quiz = DatabaseHandler.getDB().quizDao().getQuizByIdAsync(quizId.toLong())
                    if (quiz != null) {
                        val quizJson = gson.toJson(quiz)
                        linkFragment = QuizFragment.newInstance(quiz.title, quizJson, true, context)
                    }
                    return true
                }
            }
            if (it.contains(context.getString(R.string.deep_link_reminder))) {
                // Below Android 13 (TIRAMISU) posting notifications needs no runtime permission,
                // so the reminder is saved directly and its result is returned.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return handleFavoriteAction(it, context)
                }
                // Keeps the link on the content screen so it can be handled again after the
                // permission answer arrives.
                if (callingFragment is ContentFragment) {
                    (callingFragment as ContentFragment).setLastReminderDeepLink(it)
                }
                // With no calling fragment the permission can't be checked. The call then falls
                // through to the agenda-item check and usually returns false.
                if (callingFragment != null) {
                    if (callingFragment?.checkPermission(Manifest.permission.POST_NOTIFICATIONS) == true) {

                        handleFavoriteAction(it, context)

                    } else {
                        callingFragment?.requestPermission(Manifest.permission.POST_NOTIFICATIONS, context.getString(R.string.notification_permission_rationale))
                    }
                    // Returns true whether the reminder was saved or only the permission request
                    // was started.
                    return true
                }
            }
            if (it.contains(context.getString(R.string.deep_link_agendaItem))) {
                val uri = it.toUri()
                val agendaItemId = uri.getQueryParameter(context.getString(R.string.deep_link_agendaitem_id))
                if (!agendaItemId.isNullOrEmpty()) {
                    val agendaItem = getAgendaItem(agendaItemId.toLong(), context)
                    if (agendaItem != null && agendaItem.content != null) {
                        // More than one content entry opens a list of them under the agenda item's
                        // header image and name. Exactly one entry opens a content screen that
                        // gets the link itself.
                        if (agendaItem.content!!.size > 1) {
                            linkFragment = ContentListFragment.newInstance(
                                ArrayList(agendaItem.content!!),
                                null,
                                agendaItem.agendaItemHeader.headerImg,
                                agendaItem.agendaItemHeader.name,
                                ContentListFragment.Companion.ListType.DEFAULT,
                                true,
                                false
                            )
                            return true
                        }
                        if (agendaItem.content!!.size == 1) {
                            linkFragment = ContentFragment.newInstance(agendaItem.agendaItemHeader.name, it, null, null, false)
                            return true
                        }
                        // An agenda item with an empty content list shows a toast and falls
                        // through, so the link still reports as not handled.
                        Toast.makeText(context, context.getString(R.string.no_information), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        return false
    }

    /**
     * Always returns true once it is called, including when IDs are missing or saving fails, so
     * callers read its result only as "the link was consumed". Both query parameters must be
     * present. The pair must also exist in the synced agenda list before setFavorite runs.
     */
    fun handleFavoriteAction(url: String, context: Context): Boolean {
        val handled = true
        //reminder/add/
        Log.d(TAG, "reminder/add link")
        val uri = url.toUri()
        val agendaItemId = uri.getQueryParameter(context.getString(R.string.deep_link_agendaitem_id))
        val contentId = uri.getQueryParameter(context.getString(R.string.deep_link_content_id))

        if (agendaItemId.isNullOrEmpty() || contentId.isNullOrEmpty()) {
            Log.d(TAG, "handleApp link: agendaItem / contentItem id not found")
            return handled
        }

        if (!createFavoriteReference(contentId.toLong(), agendaItemId.toLong(), context)) {
            Toast.makeText(
                context,
                context.getString(R.string.error_agendaItem_favoriteReference_could_not_be_set),
                Toast.LENGTH_SHORT
            ).show()
            return handled
        }

        // True only when the reminder was saved without any time overlap. If a conflict dialog is
        // opened, its buttons save and schedule by themselves, so nothing is scheduled here in
        // that case.
        val favoriteSet = setFavorite(agendaItemId.toLong(), contentId.toLong(), context)

        // Reloaded from storage so the notification and toast use the stored favorite with its
        // header and content attached.
        val favorite = FavoriteUtils.loadFavorite(agendaItemId.toLong(), contentId.toLong())
        if (favorite == null || favorite.agendaItemHeader == null) {
            return handled
        }

        var contentObjectName: String? = null
        if (favoriteSet) {
            ReminderNotificationUtils.scheduleNotification(favorite, context)

            MyCookieHandler.setCookie(contentId, agendaItemId, true, context)

            // The toast names the agenda item, or the content's title when the favorite has
            // content.
            var title: String? = favorite.agendaItemHeader?.name
            if (favorite.content != null) {
                title = favorite.content?.title ?: contentObjectName
            }

            title = String.format(context.getString(R.string.toast_reminder_has_been_set), title)

            Toast.makeText(
                context,
                title,
                Toast.LENGTH_SHORT
            ).show()
        }

        return handled
    }

    /**
     * Checks the pair only against the synced agenda list, with no database fallback. It returns
     * false when the agenda item is missing and true only if one of its content entries has the
     * given content ID. With several matches the last one wins.
     */
    private fun createFavoriteReference(contentId: Long, agendaItemId: Long, context: Context): Boolean {
        var agendaItem: AgendaItem? = null
        SyncManager.getAgendaItemList()?.let {
            for (agenda in it) {
                if (agenda.agendaItemHeader.id == agendaItemId) {
                    agendaItem = agenda.copy()
                }
            }
        }

        var content: ContentObject? = null

        if (agendaItem != null) {
            agendaItem!!.content?.let {
                for (element in it) {
                    if (element.id == contentId) {
                        content = element
                    }
                }
            }
        } else {
            return false
        }

        return content != null
    }

    /**
     * Returns an intent for mail, phone, Facebook, Twitter and LinkedIn links, and null for
     * anything else or a null URL. The scheme checks run before the host checks, so "mailto:" and
     * "tel:" are matched even though they have no host.
     */
    fun handleSocialMediaLinks(context: Context, url: String?): Intent? {
        var linkIntent: Intent? = null
        url?.let { urlString ->
            val uri: Uri = urlString.toUri()
            if (urlString.startsWith("mailto:")) {
                linkIntent = Intent(Intent.ACTION_SENDTO, uri)
            } else if (urlString.startsWith("tel:")) {
                linkIntent = Intent(Intent.ACTION_DIAL, uri)
            } else if (urlString.startsWith("fb://")) {
                linkIntent = try {
                    val info = context.packageManager.getApplicationInfo("com.facebook.katana", 0)
                    if (info == null || !info.enabled) {
                        null
                    } else {
                        val facebookUri = "fb://facewebmodal/f?href=${urlString}".toUri()
                        Intent(Intent.ACTION_VIEW, facebookUri)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            } else {
                when {
                    // Only the Twitter host test ignores case; the Facebook and LinkedIn host
                    // tests are case-sensitive.
                    uri?.host?.contains("twitter.com", true) == true -> {
                        val twitterIntent = Intent(Intent.ACTION_VIEW, url.toString().toUri())
                        twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        linkIntent = twitterIntent
                    }
                    uri?.host?.contains("facebook.com") == true || uri?.host?.contains("fb.com") == true -> {
                        val fbIntent = Intent(Intent.ACTION_VIEW, url.toString().toUri())
                        linkIntent = fbIntent
                    }
                    uri?.host?.contains("linkedin.com") == true -> {
                        // The labelled run block lets the found-package case return early. That
                        // case skips the new-task flag that the fallback path adds.
                        run linkedin@ {
                            val linkedIntent = Intent(Intent.ACTION_VIEW, urlString.toUri())
                            // Looks for activities that accept the link and pins the intent to the
                            // first one whose package starts with "com.linkedin", so the LinkedIn
                            // app opens it rather than a chooser.
                            val packages = context.packageManager.queryIntentActivities(linkedIntent, 0)
                            var validPackageFound = false
                            for (pack in packages) {
                                if (pack.activityInfo.packageName.toLowerCase(Locale.ROOT).startsWith("com.linkedin")) {
                                    linkedIntent.setPackage(pack.activityInfo.packageName)
                                    validPackageFound = true
                                    break
                                }
                            }
                            if (validPackageFound) {
                                linkIntent = linkedIntent
                                return@linkedin
                            }
                            linkedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            linkIntent = linkedIntent
                        }
                    }
                }
            }
        }

        return linkIntent
    }

    /**
     * Returns a view intent only for links that leave the app's own domain. A link stays inside
     * when its host contains the base host, its host appears in alternativeHostUrls, or it uses
     * the deep-link scheme. Null comes back when either URL is null or has no host.
     */
    fun handleExternalLink(context: Context, url: String?, baseUrl: String?): Intent? {
        var linkIntent: Intent? = null

        baseUrl?.let { defaultUrl ->
            url?.let { urlString ->
                val defaultUri: Uri = defaultUrl.toUri()
                val uri: Uri = urlString.toUri()

                if (uri?.host == null || defaultUri.host == null) {
                    return linkIntent
                }

                val scheme = uri.scheme

                var containsInAlternativeUrls = false
                for (hostUrl in alternativeHostUrls) {
                    if (hostUrl.contains(uri.host!!)) {
                        containsInAlternativeUrls = true
                    }
                }
                if (!uri.host!!.contains(defaultUri.host!!) &&
                    !containsInAlternativeUrls &&
                    scheme != context.getString(R.string.DEEP_LINK_SCHEME)
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, urlString.toUri())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    linkIntent = intent
                }
            }
        }
        return linkIntent
    }

    /**
     * Returns a PDF view intent, or null when the URL is null or does not point to a PDF. URLs
     * ending in ".pdf" in any case are accepted without a network call; all others are checked
     * against the server's content type.
     */
    fun handlePdfLink(url: String?): Intent? {
        var linkIntent: Intent? = null

        if (url == null) {
            return linkIntent
        }

        if (url.endsWith(".pdf", true)) {
            val googleDocIntent = Intent(Intent.ACTION_VIEW)

            googleDocIntent.setDataAndType(url.toUri(), "application/pdf")
            linkIntent = googleDocIntent
        } else {
            // urls without a .pdf ending are checked by asking the server for their content type

            try {
                // The worker writes contentType, and the value is read after the join below. A
                // result that arrives after the wait is never looked at.
                val fetchFileTypeThread = FetchContentType(url)
                val thread = Thread(fetchFileTypeThread)

                val handler = Handler(Looper.getMainLooper())
                // The delayed interrupt is posted to the main looper 1000 ms after this point. A
                // caller on the main thread can't run it while it waits, so the join itself gives
                // up after the same time and the URL counts as no pdf.
                val delayMillis = 1000L

                handler.postDelayed({
                    try {
                        thread.interrupt()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }, delayMillis)

                thread.start()
                thread.join(delayMillis)

                // Only an exact "application/pdf" counts. A content type with parameters, such as
                // a charset suffix, does not match.
                if (fetchFileTypeThread.contentType != null && fetchFileTypeThread.contentType == "application/pdf") {
                    val googleDocIntent = Intent(Intent.ACTION_VIEW)
                    googleDocIntent.setDataAndType(url.toUri(), "application/pdf")

                    linkIntent = googleDocIntent
                }
            } catch (communicationException: Exception) {
                communicationException.printStackTrace()
            }
        }
        return linkIntent
    }

    /**
     * Saves a reminder for the agenda item and content, or asks the user what to do when it
     * overlaps saved reminders. Returns true only in the no-overlap case. When a dialog is shown,
     * show() does not wait for a button, so the value returned is the false set before any choice.
     * The chosen button saves or deletes by itself.
     */
    fun setFavorite(agendaItemId: Long, contentId: Long, context: Context): Boolean {
        var roomTitle = ""
        val roomIds = DatabaseHandler.getDB().roomDao().getRoomIdsForAgendaItemAsync(agendaItemId)
        if (!roomIds.isNullOrEmpty()) {
            // When several rooms are linked, the title of the last non-deleted room is kept. With
            // no rooms it stays empty.
            for (id in roomIds) {
                val room = DatabaseHandler.getDB().roomDao().getRoomByIdAsync(id)
                if (room?.agendaItemRoomHeader != null && !room.agendaItemRoomHeader.deleted) {
                    roomTitle = room.agendaItemRoomHeader.title
                }
            }
        }
        val favoriteHeader = FavoriteHeader(0, agendaItemId, contentId, roomTitle, false)
        val agendaItemHeader: AgendaItemHeader? =
            DatabaseHandler.getDB().agendaItemDao().getAgendaItemByIdAsync(agendaItemId).agendaItemHeader
        val favorite = Favorite(favoriteHeader, null, agendaItemHeader)
        // Must be reloaded before the overlap checks, because checkIfAlreadyFavorite and
        // getConflictingFavorite read this shared list and not the database.
        favoriteList = DatabaseHandler.getDB().favoriteDao().getFavoritesAsync()
        if (!checkIfAlreadyFavorite(favorite)) {
            FavoriteUtils.saveFavorite(favorite)
            return true
        } else {
            val neutralTextReminder = context.getString(R.string.dialog_conflict_title)
            val format = SimpleDateFormat("EEE dd.MM.yy HH:mm")
            // Start time of the new reminder, shown in the same-content dialog.
            val dateString = format.format(Date(favorite.agendaItemHeader!!.startTime!!.timeInMillis))

            var positionToDelete = -1

            val contentConflictFavorite = getConflictingFavorite(favorite)
            var isReminderChange = false
            var foundSameContent = false
            var sameContentFavorite: Favorite? = null
            // Looks for a saved favorite with the same agenda item and content ID. It must also
            // have a header and content loaded, so a bare saved entry does not count. If several
            // match, the last one is used.
            if (contentConflictFavorite != null) {
                for (cFavorite in contentConflictFavorite) {
                    if (cFavorite.agendaItemHeader != null && cFavorite.content != null && cFavorite.favoriteHeader?.agendaItemId == favorite.favoriteHeader?.agendaItemId) {
                        if (cFavorite.favoriteHeader?.contentId == favorite.favoriteHeader?.contentId) {
                            foundSameContent = true
                            sameContentFavorite = cFavorite
                        }
                    }
                }
            }

            // Three cases: the same reminder already exists, so only deleting it is offered;
            // exactly one other reminder overlaps, so the user can keep both, replace it or
            // cancel; or several overlap, so the user can keep both or cancel.
            if (foundSameContent) {
                val message =
                    if (sameContentFavorite != null && sameContentFavorite.content != null) {
                        String.format(context.getString(R.string.dialog_conflict_text), sameContentFavorite.content?.title, dateString)
                    } else {
                        String.format(context.getString(R.string.dialog_conflict_text), favorite.agendaItemHeader?.name, dateString)
                    }

                AlertDialog.Builder(context)
                    .setTitle(neutralTextReminder)
                    .setMessage(message)
                    .setNegativeButton(context.getString(R.string.favorite_dialog_negative_button)) { _, _ ->
                        isReminderChange = false
                    }
                    .setPositiveButton(context.getString(R.string.favorite_dialog_delete_button)) { _, _ ->

                        positionToDelete = -1
                        // Finds the first list entry with the same agenda item and content IDs, so
                        // the cached list can drop it after the stored favorite is deleted.
                        for (i in 0 until favoriteList!!.size) {
                            val currentFavorite = favoriteList!![i]
                            if (currentFavorite.favoriteHeader?.agendaItemId == favorite.favoriteHeader?.agendaItemId
                                && currentFavorite.favoriteHeader?.contentId == favorite.favoriteHeader?.contentId) {
                                positionToDelete = i
                                break
                            }
                        }

                        isReminderChange = true

                        // Clears the cookie and the scheduled notification before deleting the
                        // favorite, so no reminder stays active for a deleted entry.
                        MyCookieHandler.setEmptyCookie(sameContentFavorite!!, context)
                        ReminderNotificationUtils.cancelNotification(sameContentFavorite!!, context)
                        FavoriteUtils.deleteFavorite(sameContentFavorite!!, context)
                        if (positionToDelete != -1) {
                            favoriteList?.removeAt(positionToDelete)
                        }
                    }
                    .show()
            } else if (contentConflictFavorite != null && contentConflictFavorite.size == 1) {
                val message: String =
                    if (contentConflictFavorite[0].content != null) {
                        // Here the time shown is the conflicting reminder's start, not the new
                        // one's.
                        String.format(context.getString(R.string.dialog_conflict_text), contentConflictFavorite[0].content?.title, format.format(contentConflictFavorite[0].agendaItemHeader?.startTime?.timeInMillis))
                    } else {
                        String.format(context.getString(R.string.dialog_conflict_text), contentConflictFavorite[0].agendaItemHeader?.name, format.format(contentConflictFavorite[0].agendaItemHeader?.startTime?.timeInMillis))
                    }

                AlertDialog.Builder(context)
                    .setTitle(neutralTextReminder)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.favorite_dialog_positive_button)) { _, _ ->
                        isReminderChange = true
                        MyCookieHandler.setCookie(contentId.toString(), agendaItemId.toString(), true, context)
                        FavoriteUtils.saveFavorite(favorite)
                        FavoriteUtils.loadFavorite(agendaItemId, contentId)?.let { ReminderNotificationUtils.scheduleNotification(it, context) }
                    }
                    .setNeutralButton(context.getString(R.string.favorite_dialog_neutral_button)) { _, _ ->

                        positionToDelete = -1
                        // No break, so the last list entry matching the conflicting reminder is
                        // chosen. Its notification is cancelled and it is deleted before the new
                        // reminder is saved.
                        for (i in 0 until favoriteList!!.size) {
                            val currentFavorite = favoriteList!![i]
                            if (currentFavorite.favoriteHeader?.agendaItemId == contentConflictFavorite[0].favoriteHeader?.agendaItemId
                                && currentFavorite.favoriteHeader?.contentId == contentConflictFavorite[0].favoriteHeader?.contentId) {
                                positionToDelete = i
                            }
                        }

                        if (positionToDelete != -1) {
                            ReminderNotificationUtils.cancelNotification(favoriteList!![positionToDelete], context)
                            FavoriteUtils.deleteFavorite(favoriteList!![positionToDelete], context)
                        }

                        isReminderChange = true
                        MyCookieHandler.setEmptyCookie(contentConflictFavorite[0], context)
                        MyCookieHandler.setCookie(contentId.toString(), agendaItemId.toString(), true, context)
                        FavoriteUtils.saveFavorite(favorite)
                        FavoriteUtils.loadFavorite(agendaItemId, contentId)?.let { ReminderNotificationUtils.scheduleNotification(it, context) }
                    }
                    .setNegativeButton(context.getString(R.string.favorite_dialog_negative_button)) { _, _ -> isReminderChange = false }
                    .show()


            } else {
                // Two or more other overlaps, or an overlap list holding only entries that didn't
                // meet the same-content test, land here with a generic message.
                val message = context.getString(R.string.dialog_conflict_multiple_text)

                AlertDialog.Builder(context)
                    .setTitle(neutralTextReminder)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.favorite_dialog_positive_button)) { _, _ ->
                        isReminderChange = true
                        MyCookieHandler.setCookie(contentId.toString(), agendaItemId.toString(), true, context)
                        FavoriteUtils.saveFavorite(favorite)
                        FavoriteUtils.loadFavorite(agendaItemId, contentId)?.let { ReminderNotificationUtils.scheduleNotification(it, context) }

                    }
                    .setNegativeButton(context.getString(R.string.favorite_dialog_negative_button)) { _, _ -> isReminderChange = false }
                    .show()
            }
            return isReminderChange
        }
    }

    /**
     * One-shot read: the stored fragment is cleared, so a second call returns null until another
     * link builds one.
     */
    fun getAndClearLastLinkFragment(): Fragment? {
        val linkFragment = this.linkFragment
        this.linkFragment = null
        return linkFragment
    }

    /**
     * Despite its name, it returns true for any saved favorite whose time span overlaps the new
     * one, not only for the same item. A null start or end becomes the current time in Joda's
     * DateTime. Touching spans, where one ends exactly when the other starts, do not overlap.
     */
    fun checkIfAlreadyFavorite(favorite: Favorite): Boolean {
        val reminderStartTime = DateTime(favorite.agendaItemHeader?.startTime)
        val reminderEndTime = DateTime(favorite.agendaItemHeader?.endTime)
        val reminderInterval = Interval(reminderStartTime, reminderEndTime)
        favoriteList?.let { favorites ->
            for (savedFavorite in favorites) {
                val savedFavoriteStartTime = DateTime(savedFavorite.agendaItemHeader?.startTime)
                val savedFavoriteEndTime = DateTime(savedFavorite.agendaItemHeader?.endTime)
                val savedFavoriteInterval = Interval(savedFavoriteStartTime, savedFavoriteEndTime)

                if (reminderInterval.overlaps(savedFavoriteInterval)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Collects every saved favorite whose span overlaps, using the same interval rule as
     * checkIfAlreadyFavorite. It returns null, not an empty list, when none overlap or
     * favoriteList is null.
     */
    fun getConflictingFavorite(favorite: Favorite): ArrayList<Favorite>? {
        var overlappingReminder: ArrayList<Favorite>? = null

        val reminderStartTime = DateTime(favorite.agendaItemHeader?.startTime)
        val reminderEndTime = DateTime(favorite.agendaItemHeader?.endTime)
        val reminderInterval = Interval(reminderStartTime, reminderEndTime)

        favoriteList?.let { favorites ->
            for (savedFavorite in favorites) {
                val savedFavoriteStartTime = DateTime(savedFavorite.agendaItemHeader?.startTime)
                val savedFavoriteEndTime = DateTime(savedFavorite.agendaItemHeader?.endTime)
                val savedFavoriteInterval = Interval(savedFavoriteStartTime, savedFavoriteEndTime)

                if (reminderInterval.overlaps(savedFavoriteInterval)) {
                    if (overlappingReminder == null) {
                        overlappingReminder = ArrayList()
                    }
                    // a favorite with the same agenda item and content is listed like any other overlap
                    if (favorite.agendaItemHeader == savedFavorite.agendaItemHeader && favorite.content?.id == savedFavorite.content?.id) {
                        overlappingReminder.add(savedFavorite)
                    } else {
                        overlappingReminder.add(savedFavorite)
                    }
                }
            }
        }

        return overlappingReminder
    }

    /**
     * Looks in the synced agenda list first, where the last match wins, and falls back to the
     * database only when nothing is found there.
     */
    private fun getAgendaItem(agendaItemId: Long, context: Context): AgendaItem? {
        var foundAgendaItem: AgendaItem? = null

        if (SyncManager.getAgendaItemList() != null) {
            for (agendaItem in SyncManager.getAgendaItemList()!!) {
                if (agendaItem.agendaItemHeader.id == agendaItemId) {
                    foundAgendaItem = agendaItem
                }
            }
        }

        if (foundAgendaItem == null) {
            foundAgendaItem = DatabaseHandler.getAgendaItemWithRoomsById(
                agendaItemId,
                context
            )
        }

        return foundAgendaItem
    }

    /**
     * Takes the segment after the last "content" segment, because the loop does not stop.
     * "a/content/5/content/9" gives 9. A non-numeric follower is logged and the previous value is
     * kept; -1 means none found.
     */
    fun parseContentAppLink(urlPath: String): Long {
        var contentId: Long = -1
        val splitList = urlPath.split("/")
        for (i in splitList.indices) {
            if (splitList[i] == "content" && i + 1 < splitList.size) {
                try {
                    contentId = splitList[i + 1].toLong()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return contentId
    }

    /**
     * Read by the content list screen; -1 means no content to open.
     */
    fun getContentNavigationId(context: Context): Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val contentId = sharedPreferences.getLong(NAVIGATE_TO_CONTENT_ID, -1)

        return contentId
    }

    fun setContentNavigationId(contentId: Long, context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putLong(NAVIGATE_TO_CONTENT_ID, contentId).apply()
    }

    fun clearContentNavigationId(context: Context) {
        setContentNavigationId(-1, context)
    }

    /**
     * Reads the same "content" segment as parseContentAppLink, with the same rule that the last
     * one wins.
     */
    fun parseBlogAppLink(urlPath: String): Long {
        var contentId: Long = -1
        val splitList = urlPath.split("/")
        for (i in splitList.indices) {
            if (splitList[i] == "content" && i + 1 < splitList.size) {
                try {
                    contentId = splitList[i + 1].toLong()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return contentId
    }

    /**
     * Uses the segment two places after the first "time_line" that is followed by a number.
     * "x/time_line/7/42" gives 42, and the one-after segment is skipped. A non-numeric value lets
     * the loop go on to a later "time_line".
     */
    fun parseTimelineAppLink(url: String): Long {
        var timelineId: Long = -1
        val splitList = url.split("/")
        for (i in splitList.indices) {
            if (splitList[i] == "time_line" && i + 1 < splitList.size && i + 2 < splitList.size) {
                try {
                    timelineId = splitList[i + 2].toLong()
                    break
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return timelineId
    }

    fun getBlogNavigationId(context: Context): Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val contentId = sharedPreferences.getLong(NAVIGATE_TO_BLOG_ID, -1)

        return contentId
    }

    fun setBlogNavigationId(contentId: Long, context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putLong(NAVIGATE_TO_BLOG_ID, contentId).apply()
    }

    fun clearBlogNavigationId(context: Context) {
        setBlogNavigationId(-1, context)
    }

    /**
     * Stops at the first "quiz" segment followed by a number. "quiz/12/quiz/3" gives 12.
     */
    fun parseQuizAppLink(urlPath: String): Long {
        var quizId: Long = -1
        val splitList = urlPath.split("/")
        for (i in splitList.indices) {
            if (splitList[i] == "quiz" && i + 1 < splitList.size) {
                try {
                    quizId = splitList[i + 1].toLong()
                    break
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return quizId
    }

    /**
     * Finds the menu item that shows the published content and returns its ID, or -1. A menu item
     * with only that content is preferred over a content list, and a list over a blog. For lists
     * and blogs the content ID is also stored, so the target screen can open that entry. Example:
     * content 7 is found in a menu item with 3 contents and also in a blog, so the list's menu ID
     * is returned and 7 is saved under NAVIGATE_TO_CONTENT_ID.
     */
    fun getMenuItemIdByContentId(contentId: Long, context: Context): Long {
        var blogId: Long = -1
        var contentListId: Long = -1
        var singleContentId: Long = -1
        val menuList = SyncManager.getMenuList()
        // overwrite former sharedPrefs vars
        clearBlogNavigationId(context)
        clearContentNavigationId(context)

        if (menuList != null) {
            for (menuItem in menuList) {
                Log.d(TAG, "MenuItem: " + menuItem.menuItemHeader.title)
                if (!menuItem.content.isNullOrEmpty()) {
                    for (content in menuItem.content!!) {
                        // Later menu items overwrite earlier matches of the same kind, so the last
                        // matching menu item of each kind wins.
                        if (content.id == contentId && content.isContentPublished) {
                            if (menuItem.content!!.size == 1) {
                                singleContentId = menuItem.menuItemHeader.id
                            }
                            if (menuItem.content!!.size > 1) {
                                contentListId = menuItem.menuItemHeader.id
                            }
                        }
                    }
                }
                if (!menuItem.blog.isNullOrEmpty()) {
                    for (menuBlogId in menuItem.blog!!) {
                        val blog = DatabaseHandler.getDB().blogDao().getBlogByIdAsync(menuBlogId)
                        if (blog != null && !blog.content.isNullOrEmpty()) {
                            for (blogObject in blog.content!!) {
                                if (blogObject.id == contentId && blogObject.isContentPublished) {
                                    blogId = menuItem.menuItemHeader.id
                                    // Leaves only the loop over this blog's entries; the other
                                    // blogs and menu items are still checked.
                                    break
                                }
                            }
                        }
                    }

                }
            }

            if (singleContentId != (-1).toLong()) {
                Log.d(TAG, "single content MenuItem")
                return singleContentId
            } else if (contentListId != (-1).toLong()) {
                Log.d(TAG, "content list MenuItem")
                setContentNavigationId(contentId, context)
                return contentListId
            } else if (blogId != (-1).toLong()) {
                Log.d(TAG, "blog MenuItem")
                setBlogNavigationId(contentId, context)
                return blogId
            }
        }
        Log.d(TAG, "no navigation target found")
        return -1
    }

    /**
     * Returns the first menu item whose quiz list holds the ID, or -1.
     */
    fun getMenuItemIdByQuizId(quizId: Long): Long {
        SyncManager.getMenuList()?.let { menuList ->
            for (menuItem in menuList) {
                if (!menuItem.quiz.isNullOrEmpty()) {
                    for (quiz: Quiz in menuItem.quiz!!) {
                        if (quiz.id == quizId) {
                            return menuItem.menuItemHeader.id
                        }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Loads each timeline menu item's postings from the database, one per menu item, and returns
     * the first menu item that holds the posting, or -1. Menu items whose time_line is -1 have no
     * timeline and are skipped.
     */
    fun getMenuItemIdByTimelinePostingId(postingId: Long, context: Context): Long {
        SyncManager.getMenuList()?.let { menuList ->
            for (menuItem in menuList) {
                if (menuItem.menuItemHeader.time_line != (-1).toLong()) {
                    val timelineWithReactions = DatabaseHandler.getTimelineWithReactions(menuItem.menuItemHeader.time_line, context)
                    if (timelineWithReactions != null && !timelineWithReactions.postings.isNullOrEmpty()) {
                        for (post in timelineWithReactions.postings!!) {
                            if (post.id == postingId) {
                                return menuItem.menuItemHeader.id
                            }
                        }
                    }
                }
            }
        }
        return -1
    }


    /*
    * Fetches the content type of the given url; meant to run on its own thread
    * */
    private class FetchContentType(val requestedUrl: String) : Runnable {

        /**
         * Volatile, because the worker thread writes it and the calling thread reads it after the
         * join. It stays null when the request fails or the URL is not accepted.
         */
        @Volatile var contentType: String? = null
            private set

        override fun run() {
            try {
                // Both prefix tests together admit only URLs starting with "https"; any other URL
                // gives null without a request.
                contentType = if(requestedUrl.startsWith("http") && requestedUrl.startsWith("https")) {
                    URL(requestedUrl).openConnection().contentType
                } else {
                    null
                }

            } catch (exception: IOException) {
                Log.d(TAG, "requestedUrl: $requestedUrl")
                exception.printStackTrace()
            }
        }
    }
}
