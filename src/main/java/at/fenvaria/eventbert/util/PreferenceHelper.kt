/*
 * Wraps the app's default SharedPreferences in static helpers that read and write flags, strings,
 * a string set and Gson-serialized JSON. The biggest part is the subscribed-calendar list, stored
 * as a JSON string of calendar ids. Every calendar method first passes the stored string through
 * checkForSubscribedCalendarMigration, which accepts the current id format or converts two older
 * object formats and writes the result back. The methods then add or remove ids and schedule or
 * cancel notifications through CalendarNotificationUtils, and they load full calendars by id from
 * DatabaseHandler. No state is held outside the preferences store, and each write uses apply(), so
 * the change is visible in memory at once and reaches disk later.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.timeline.Author
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.agenda.AgendaFragment
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Has no instance members: every helper lives in the companion object and is called on the class,
 * each fetching the default preferences from the given Context.
 */
class PreferenceHelper {
    companion object {
        /**
         * Log tag for the debug lines in the calendar migration and subscription methods.
         */
        val TAG = PreferenceHelper::class.java.simpleName

        /**
         * Boolean key that setNewDataFlag sets to true and removeNewDataFlag sets to false;
         * neither helper removes it.
         */
        val NEW_DATA_KEY = "new_data"

        val FAVORITE_LIST_KEY = "favorite_list"
        /**
         * Gson type token that keeps the generic element type of the list, which type erasure
         * would otherwise lose when parsing.
         */
        val FAVORTIE_LIST_TYPE = object : TypeToken<List<FavoriteReference>>() {}.type

        val EVENTCODE_LANGUAGE_MAP = "language_map"
        /**
         * Type of the map that is stored under EVENTCODE_LANGUAGE_MAP, keyed by event code; it is
         * used by loadLanguageForEventCode and saveLanguageForEventCode.
         */
        val EVENTCODE_LANGUAGE_MAP_TYPE = object : TypeToken<HashMap<String, EventCode.Language>>() {}.type

        val SUBSCRIBED_CALENDARS = "subscribed_calendars"
        /**
         * Full calendar objects, the format before id-only storage; it is now read only during
         * migration.
         */
        val SUBSCRIBED_CALENDARS_TYPE = object : TypeToken<ArrayList<EventbertCalendar>>() {}.type

        /**
         * Holds only an id, so Gson fills that one field from each stored object and ignores the
         * other JSON properties.
         */
        private class OldEventbertCalendar(val id: Long)
        /**
         * Nullable elements let a null entry in the stored JSON array survive parsing, so the
         * migration can see it and reject the old format.
         */
        val SUBSCRIBED_CALENDARS_TYPE_OLD = object : TypeToken<ArrayList<OldEventbertCalendar?>>() {}.type
        /**
         * Current stored format: a JSON array of numeric calendar ids.
         */
        val SUBSCRIBED_CALENDARS_IDS = object : TypeToken<ArrayList<Long?>>() {}.type

        val BLOCKED_PERMISSIONS = "blocked_permissions"
        val REFERRER_CONSUMED = "referrer_consumed"
        val APP_VERSION_CODE = "app_version_code"
        val CHOSEN_LANGUAGE = "chosen_language"
        val ORIGINAL_EVENT_CODE = "original_event_code"
        val LANGUAGE_CHOOSER_SHOW_FLAG = "language_chooser_shown"
        val ONBOARDING_SHOWN = "onboarding_shown"
        val WAIT_ON_FCM = "wait_on_fcm"
        val CURRENT_USER = "current_user"
        var DEE_LINK_URI = "deep_link_uri"
        var IS_LICENSE_VALID = "is_license_valid"
        var INDOOR_NAVIGATION_ENABLED = "indoor_navigation_enabled"

        /**
         * Writes under the WAIT_ON_FCM key, and isFcmDeviceUpdated reads it back with a default of
         * false.
         */
        fun fcmDeviceUpdated(value: Boolean, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(WAIT_ON_FCM, value).apply()
        }

        fun isFcmDeviceUpdated(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(WAIT_ON_FCM, false)
        }

        /**
         * Picks the stored device id for the backend that current_host_url points to, and returns
         * 0 when that key was never written.
         */
        fun getDeviceId(context: Context): Long {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val hostUrl = prefs.getString("current_host_url", null)
            return when {
                // Checked before the staging substring; a URL containing neither substring, or a
                // missing URL, falls through to the prod key.
                hostUrl?.contains("eventbert-dev") == true -> prefs.getLong("fcm_device_id_dev", 0)
                hostUrl?.contains("eventbert-stg") == true -> prefs.getLong("fcm_device_id_staging", 0)
                else -> prefs.getLong("fcm_device_id_prod", 0)
            }
        }

        fun removeFcmDeviceUpdated(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().remove(WAIT_ON_FCM).apply()
        }

        /**
         * A null author removes the key rather than storing a JSON null, so getCurrentUser then
         * returns null without parsing.
         */
        fun setCurrentUser(author: Author?, context: Context) {
            if (author == null) {
                clearCurrentUser(context)
                return
            }

            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            prefs.edit().putString(CURRENT_USER, gson.toJson(author)).apply()
        }

        fun getCurrentUser(context: Context): Author? {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key returns null at once; otherwise the stored JSON is parsed back into an
            // Author.
            val rawAuthor = prefs.getString(CURRENT_USER, null) ?: return null
            return Gson().fromJson(rawAuthor, object : TypeToken<Author>() {}.type)
        }

        fun clearCurrentUser(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().remove(CURRENT_USER).apply()
        }

        /**
         * Converts the pre-refactoring list of objects with an id into plain ids, keeping their
         * order.
         */
        private fun migrateOldCalendarFormatToIdBasedFormat(serializedCalendarList: String): ArrayList<Long> {
            val gson = Gson()

            val idBasedList = ArrayList<Long>()
            for (calendar in gson.fromJson<ArrayList<OldEventbertCalendar>>(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE_OLD)) {
                idBasedList.add(calendar.id)
            }
            return idBasedList
        }

        /**
         * Converts the list of full EventbertCalendar objects into their calendarHeader ids,
         * keeping their order.
         */
        private fun migrateRefactoredCalendarFormatToIdBasedFormat(serializedCalendarList: String): ArrayList<Long> {
            val gson = Gson()

            val idBasedList = ArrayList<Long>()
            for (calendar in gson.fromJson<ArrayList<EventbertCalendar>>(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE)) {
                idBasedList.add(calendar.calendarHeader.id)
            }
            return idBasedList
        }

        fun setIndoorNavigationState(enabled: Boolean, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(INDOOR_NAVIGATION_ENABLED, enabled).apply()
        }

        fun getIndoorNavigationState(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(INDOOR_NAVIGATION_ENABLED, false)
        }

        /**
         * Passing null for language stores null, which SharedPreferences treats as removing the
         * key, so getChosenLanguage then returns null.
         */
        fun setChosenLanguage(language: String?, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putString(CHOSEN_LANGUAGE, language).apply()
        }

        fun getChosenLanguage(context: Context): String? {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getString(CHOSEN_LANGUAGE, null)
        }

        /**
         * True only when the FLAVOR_URL build property is both non-null and non-empty.
         */
        fun isWhitelabelApp(context: Context): Boolean {
            return ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL) != null &&
                    ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)!!.isNotEmpty()
        }

        fun setOriginalEventCode(eventCode: String?, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putString(ORIGINAL_EVENT_CODE, eventCode).apply()
        }

        fun getOriginalEventCode(context: Context): String? {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getString(ORIGINAL_EVENT_CODE, null)
        }

        /**
         * Takes the event code from the flavor URL: the part before the first slash, then its last
         * dot-separated segment. For "a.b.code/x" the result is "code"; a segment without dots is
         * used whole.
         */
        fun setOriginalEventCodeFromBuildConfig(context: Context) {
            val flavorUrl = ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)
            if (!flavorUrl.isNullOrEmpty()) {
                setOriginalEventCode(flavorUrl.split("/")[0].split(".").last(), context)
            }
        }

        fun setLanguageChooserShownFlag(value: Boolean, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(LANGUAGE_CHOOSER_SHOW_FLAG, value).apply()
        }

        fun wasLanguageChooserShown(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(LANGUAGE_CHOOSER_SHOW_FLAG, false)
        }

        fun setIsReturningFromOnboardingShown(value: Boolean, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(ONBOARDING_SHOWN, value).apply()
        }

        fun isReturningFromOnboardingShown(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(ONBOARDING_SHOWN, false)
        }

        /**
         * checks if calendarIds need to be migrated to new format
         */
        fun checkForSubscribedCalendarMigration(serializedCalendarList: String, context: Context): ArrayList<Long> {
            // Tries the current id-array format first and falls back to the two older object
            // formats only when that parse throws.
            val gson = Gson()

            var failed = false
            var idBasedList = ArrayList<Long>()

            try {
                // A stored value such as [12,7] parses here directly; [{"id":12}] throws
                // JsonSyntaxException because an object is not a number.
                idBasedList = gson.fromJson<ArrayList<Long?>>(serializedCalendarList, SUBSCRIBED_CALENDARS_IDS) as ArrayList<Long>
            } catch (jse: JsonSyntaxException) {
                jse.printStackTrace()
                failed = true
            }

            // Only the fallback path writes to preferences; a value that already parses as ids is
            // returned unchanged.
            if (failed) {
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                Log.d(TAG, "couldn't read subscribed calendars - try migration")
                // Reads each element as an object holding only an id. A JsonSyntaxException from
                // this or the later fallback parse is not caught here and reaches the caller.
                val oldCalendarList = gson.fromJson<ArrayList<OldEventbertCalendar?>>(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE_OLD)
                var oldCalendarFormat = true
                for (item in oldCalendarList) {
                    Log.d(TAG, "item: $item  item.id: ${item?.id}")

                    // Any null entry or an id of 0, which is what an object without an id field
                    // yields, sends the whole list to the refactored branch. For
                    // [{"id":5},{"calendarHeader":{}}] the second id reads as 0.
                    if (item == null || item.id == 0L) {
                        oldCalendarFormat = false
                    }
                }
                if (oldCalendarFormat) {
                    Log.d(TAG, "old calendar format found (pre-Database refactoring)")

                    idBasedList.clear()
                    for (calendar in oldCalendarList) {
                        // No entry is null at this point, because a null entry would have selected
                        // the other branch.
                        idBasedList.add(calendar!!.id)
                    }

                    //store the new version!
                    if (idBasedList.isNotEmpty()) {
                        val migratedCalendarIds = gson.toJson(idBasedList)
                        prefs.edit().putString(SUBSCRIBED_CALENDARS, migratedCalendarIds).apply()
                    }

                    return idBasedList
                } else {
                    Log.d(TAG, "refactored Database format found - switch to id based")
                    // In this format each element is a full calendar, and the id comes from its
                    // calendarHeader.
                    for (calendar in gson.fromJson<ArrayList<EventbertCalendar>>(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE)) {
                        idBasedList.add(calendar.calendarHeader.id)
                    }
                    //store the new version!
                    if (idBasedList.isNotEmpty()) {
                        val migratedCalendarIds = gson.toJson(idBasedList)
                        prefs.edit().putString(SUBSCRIBED_CALENDARS, migratedCalendarIds).apply()
                    }
                    return idBasedList
                }
            } else {
                // The direct parse path writes nothing back.
                return idBasedList
            }
        }

        /**
         * Adds the calendar's id to the stored list and schedules its notifications. A calendar
         * flagged deleted is unsubscribed instead, and any exception from that is printed and
         * swallowed.
         */
        fun subscribeToCalendar(eventbertCalendar: EventbertCalendar, context: Context) {
            Log.d(TAG, "subscribeToCalendar: ${eventbertCalendar.calendarHeader.id}/${eventbertCalendar.calendarHeader.title}")

            if (eventbertCalendar.calendarHeader.deleted) {
                Log.d(TAG, "subscribed Calendar is DELETED - wont't subscribe")
                try {
                    unsubscribeToCalendar(eventbertCalendar, context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }

            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()

            // Both a missing key and the empty string that clearSubscribedCalendars writes mean
            // there are no subscriptions and start a fresh list.
            val serializedCalendarList = prefs.getString(SUBSCRIBED_CALENDARS, "")
            val calendarList = if (serializedCalendarList == null || serializedCalendarList.isEmpty()) {
                ArrayList<Long>()
            } else {
                checkForSubscribedCalendarMigration(serializedCalendarList, context)
            }

            //add to list and store
            if (!calendarList.contains(eventbertCalendar.calendarHeader.id)) {
                calendarList.add(eventbertCalendar.calendarHeader.id)
            }
            // The list is written back even when it is unchanged, which also stores any list that
            // the migration just produced.
            val migratedCalendarIds = gson.toJson(calendarList)
            prefs.edit().putString(SUBSCRIBED_CALENDARS, migratedCalendarIds).apply()

            //create notifications for calendar
            CalendarNotificationUtils.scheduleCalendarNotificationsForCalendarId(
                    eventbertCalendar.calendarHeader.id,
                    context
            )
        }

        /**
         * Cancels the calendar's notifications before touching the list, so they are cancelled
         * even when its id is not subscribed.
         */
        fun unsubscribeToCalendar(eventbertCalendar: EventbertCalendar, context: Context) {
            Log.d(TAG, "unsubscribeToCalendar: ${eventbertCalendar.calendarHeader.id}/${eventbertCalendar.calendarHeader.title}")
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()

            CalendarNotificationUtils.cancelAllNotificationsForCalendarId(
                    eventbertCalendar.calendarHeader.id,
                    context
            )

            val serializedCalendarList = prefs.getString(SUBSCRIBED_CALENDARS, "")
            val calendarList = if (serializedCalendarList == null || serializedCalendarList.isEmpty()) {
                ArrayList<Long>()
            } else {
                checkForSubscribedCalendarMigration(serializedCalendarList, context)
            }

            // -1 marks that no match was found; the loop only records whether the id occurs.
            var removable: Long = -1
            for (subscribedId in calendarList) {
                if (subscribedId == eventbertCalendar.calendarHeader.id) {
                    removable = subscribedId
                }
            }
            // When the id is absent, the list is not rewritten.
            if (removable != -1L) {
                // Every copy goes, also of an id that an older subscribe stored twice.
                calendarList.removeAll { it == removable }
                val migratedCalendarIds = gson.toJson(calendarList)
                prefs.edit().putString(SUBSCRIBED_CALENDARS, migratedCalendarIds).apply()
            }
        }

        /**
         * Unsubscribes every stored id that DatabaseHandler can still load, which cancels its
         * notifications and rewrites the list on each pass. Exceptions, including a failed
         * migration parse, are printed and do not stop the reset below.
         */
        fun clearSubscribedCalendars(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            try {
                val serializedCalendarList = prefs.getString(SUBSCRIBED_CALENDARS, "")
                if (serializedCalendarList != null && serializedCalendarList.isNotEmpty()) {
                    val calendarList = checkForSubscribedCalendarMigration(serializedCalendarList, context)

                    for (item in calendarList) {
                        val calendar = DatabaseHandler.getCalendarWithEventsById(item, context)
                        if (calendar != null) {
                            unsubscribeToCalendar(calendar, context)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reset on every path. Ids that the database no longer returned are dropped here as
            // well, without their notifications being cancelled.
            prefs.edit().putString(SUBSCRIBED_CALENDARS, "").apply()
        }

        /**
         * Returns null when nothing is stored, but an empty list when ids are stored and none of
         * them loads from the database. Ids that fail to load are skipped.
         */
        fun getAllSubscribedCalendars(context: Context): ArrayList<EventbertCalendar>? {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val serializedCalendarList = prefs.getString(SUBSCRIBED_CALENDARS, "")

            return if (serializedCalendarList == null || serializedCalendarList.isEmpty()) {
                null
            } else {
                val calendarList = checkForSubscribedCalendarMigration(serializedCalendarList, context)

                val resultList = ArrayList<EventbertCalendar>()
                for (calendarId in calendarList) {
                    val calendar = DatabaseHandler.getCalendarWithEventsById(calendarId, context)
                    if (calendar != null) {
                        resultList.add(calendar)
                    }
                }
                resultList
            }
        }

        /**
         * Loads the calendar only if its id is in the subscribed list. The result is null both for
         * an unsubscribed id and for a subscribed id that the database cannot return.
         */
        fun getSubscribedCalendarById(calendarId: Long, context: Context): EventbertCalendar? {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val serializedCalendarList = prefs.getString(SUBSCRIBED_CALENDARS, "")
            return if (serializedCalendarList == null || serializedCalendarList.isEmpty()) {
                null
            } else {
                val calendarList = checkForSubscribedCalendarMigration(serializedCalendarList, context)

                for (id in calendarList) {
                    if (id == calendarId) {
                        return DatabaseHandler.getCalendarWithEventsById(calendarId, context)
                    }
                }
                null
            }

        }

        /**
         * Returns the literal string "null", not a Kotlin null, when no token is stored.
         */
        fun getFCMToken(context: Context): String {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getString("fcm_token", "null") ?: "null"
        }

        /**
         * Linear scan of the migrated id list; no stored value, or an empty list, gives false.
         */
        fun isCalendarSubscribed(calendarId: Long, context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val serializedCalendarList = prefs.getString(SUBSCRIBED_CALENDARS, "")
            val calendarList = if (serializedCalendarList == null || serializedCalendarList.isEmpty()) {
                ArrayList<Long>()
            } else {
                checkForSubscribedCalendarMigration(serializedCalendarList, context)
            }
            if (calendarList.isEmpty()) {
                return false
            } else {
                for (id in calendarList) {
                    if (id == calendarId) {
                        return true
                    }
                }
                return false

            }
        }


        /**
         * With no stored map the string is empty, Gson returns null for it, and the safe call then
         * yields null for every event code.
         */
        fun loadLanguageForEventCode(context: Context, eventCode: String): EventCode.Language? {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            val languageMap = gson.fromJson<HashMap<String, EventCode.Language>?>(prefs.getString(EVENTCODE_LANGUAGE_MAP, ""), EVENTCODE_LANGUAGE_MAP_TYPE)
            return languageMap?.get(eventCode)
        }

        /**
         * Read-modify-write of the whole map: an existing entry for the same event code is
         * replaced, and all other entries are kept.
         */
        fun saveLanguageForEventCode(context: Context, eventCode: String, language: EventCode.Language) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            var languageMap = HashMap<String, EventCode.Language>()

            val storedLanguageMap = prefs.getString(EVENTCODE_LANGUAGE_MAP, "")
            if (!storedLanguageMap.isNullOrEmpty()) {
                languageMap = gson.fromJson<HashMap<String, EventCode.Language>>(storedLanguageMap, EVENTCODE_LANGUAGE_MAP_TYPE)
            }

            languageMap[eventCode] = language
            prefs.edit().putString(EVENTCODE_LANGUAGE_MAP, gson.toJson(languageMap)).apply()
        }


        /*
         * Onboarding
         */
        fun clearOnboardingVersion(context: Context) {
            // Removes the onboarding_version key entirely rather than setting it to a value.
            Log.d(TAG, "clearOnBoardingVersion")
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().remove("onboarding_version").apply()
        }


        /*
         * new data flag
         */
        fun setNewDataFlag(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(NEW_DATA_KEY, true).apply()
        }

        fun removeNewDataFlag(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(NEW_DATA_KEY, false).apply()
        }

        /**
         * Both scroll keys are set to the empty string instead of being removed, in two separate
         * apply() calls.
         */
        fun clearSavedScrollingState(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putString(AgendaFragment.SCROLL_HOUR, "").apply()
            prefs.edit().putString(AgendaFragment.SCROLL_DATE, "").apply()
        }


        /*
         * EvenCode
         */
        fun getEventCodeFromFlavorUrl(context: Context): String {
            // Reads the url_key preference, not the build property, and parses it the same way
            // setOriginalEventCodeFromBuildConfig does: "x.y.code/path" gives "code". A missing or
            // empty value gives "".
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val eventCodeUrl = prefs.getString("url_key", "")
            return if (!eventCodeUrl.isNullOrEmpty())
                eventCodeUrl.split("/").first().split(".").last()
            else
                ""
        }


        /*
        * License
        */
        fun saveLicenseState(context: Context, isLicenseValid: Boolean) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(IS_LICENSE_VALID, isLicenseValid).apply()
        }

        /**
         * Defaults to true, so the license counts as valid until saveLicenseState stores false.
         */
        fun isLicenseValid(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(IS_LICENSE_VALID, true)
        }


        /*
        * Version Code
        */
        fun checkIfNewAppVersionCode(context: Context): Boolean {
            // The default of 1 means a first run with a version code above 1 reports a new
            // version. Stored 41 with current 42 gives true, and the check stays true until
            // storeAppVersionCode saves 42.
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return VersionUtils.getVersionCode(context) > prefs.getInt(APP_VERSION_CODE, 1)
        }

        fun storeAppVersionCode(context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putInt(APP_VERSION_CODE, VersionUtils.getVersionCode(context)).apply()
        }


        /**
         * A non-empty flavor URL counts as set without looking at preferences; otherwise the
         * result depends on whether url_key holds a non-empty string.
         */
        fun checkEventCodeSet(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

            val flavorUrl = ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)
            if (!flavorUrl.isNullOrEmpty()) {
                return true
            }

            val evCode: String? = prefs.getString("url_key", null)
            Log.d(TAG, "checkEventCodeSet: $evCode")
            return !(evCode == null || evCode.isEmpty())
        }

        /**
         * Returns the raw url_key value, not the code parsed out of it by
         * getEventCodeFromFlavorUrl.
         */
        fun getEventCode(context: Context): String {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getString("url_key", "") ?: ""
        }

        fun setReferrerConsumed(context: Context, value: Boolean) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean(REFERRER_CONSUMED, value).apply()
        }

        fun isReferrerConsumed(context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean(REFERRER_CONSUMED, false)
        }

        fun setDeepLinkUrl(url: String, context: Context) {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            settings.edit().putString(DEE_LINK_URI, url).apply()
        }

        /**
         * Reads the link and then removes it, so each stored deep link is returned once; later
         * calls get "" until setDeepLinkUrl stores a new one.
         */
        fun consumeDeepLinkUrl(context: Context): String {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)

            val deepLink = settings.getString(DEE_LINK_URI, "")!!
            settings.edit().remove(DEE_LINK_URI).apply()
            return deepLink
        }

        /**
         * Copies into a new HashSet before storing, because the set returned by getStringSet must
         * not be modified in place. Nothing is written when the permission is already in the set.
         */
        fun setPermissionBlocked(permission: String, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val blockedPermissions = prefs.getStringSet(BLOCKED_PERMISSIONS, HashSet())

            if (blockedPermissions != null && !blockedPermissions.contains(permission)) {
                val newBlockedPermissions = HashSet<String>()
                for (blockedPermission in blockedPermissions) {
                    newBlockedPermissions.add(blockedPermission)
                }
                newBlockedPermissions.add(permission)
                prefs.edit().putStringSet(BLOCKED_PERMISSIONS, newBlockedPermissions).apply()
            }
        }

        /**
         * Builds a new set without the permission and stores it. Nothing is written when the
         * permission was not blocked.
         */
        fun removePermissionBlocked(permission: String, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val blockedPermissions = prefs.getStringSet(BLOCKED_PERMISSIONS, HashSet())

            if (blockedPermissions != null && blockedPermissions.contains(permission)) {
                val newBlockedPermissions = HashSet<String>()
                for (blockedPermission in blockedPermissions) {
                    if (blockedPermission != permission) {
                        newBlockedPermissions.add(blockedPermission)
                    }
                }
                prefs.edit().putStringSet(BLOCKED_PERMISSIONS, newBlockedPermissions).apply()
            }
        }

        fun isPermissionBlocked(permission: String, context: Context): Boolean {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getStringSet(BLOCKED_PERMISSIONS, HashSet())?.contains(permission) == true
        }

        /**
         * A commandId of -1 keys the timestamp by type alone; otherwise the key is
         * "type_commandId", so type "reminder" with id 7 uses "reminder_7". The stored value is
         * the current time in milliseconds.
         */
        fun storeNotificationTypeTimestamp(type: String, commandId: Long = -1L, context: Context) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val notificationTime = Calendar.getInstance()
            val key = if (commandId == -1L) type else "${type}_$commandId"
            prefs.edit().putLong(key, notificationTime.timeInMillis).apply()

        }

        /**
         * Builds the key the same way as storeNotificationTypeTimestamp and returns -1 when
         * nothing was stored under it.
         */
        fun retrieveNotificationTypeTimestamp(type: String, commandId: Long, context: Context): Long {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val key = if (commandId == -1L) type else "${type}_$commandId"
            return prefs.getLong(key, -1L)
        }

        /**
         * Returns the whole seconds since notifTime, with the remainder truncated, so 90,500 ms
         * ago gives 90. A time in the future gives -1. A -1 input is not treated specially and
         * counts as one millisecond before the epoch.
         */
        fun getTimeSinceLastNotification(notifTime: Long): Int {
            val nowTime = Calendar.getInstance()
            val storedTime = Calendar.getInstance().apply { timeInMillis = notifTime }
            val millisDiff = nowTime.timeInMillis - storedTime.timeInMillis
            return if (millisDiff < 0) {
                -1
            } else {
                TimeUnit.MILLISECONDS.toSeconds(millisDiff).toInt()
            }
        }
    }
}
