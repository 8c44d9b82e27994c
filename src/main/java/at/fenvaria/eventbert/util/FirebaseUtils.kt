/*
 * Sets two custom Crashlytics keys: the flavor URL the app runs against, and whether the app is in
 * the background or the foreground. Each setter catches IllegalStateException and prints it, so a
 * caller is never interrupted by a failed key.
 */
package at.fenvaria.eventbert.util

import android.content.Context

import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.apiclient.SyncManager

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

object FirebaseUtils {
    const val APP_STATE = "app_state"
    const val EVENT_APP_ID = "event_app_id"

    fun setFirebaseFlavorKey(context: Context) {
        try {
            // Uses the configured flavor URL when it is non-empty. Otherwise it uses the URL
            // SyncManager returns, and an empty string when that is null.
            Firebase.crashlytics.setCustomKey(EVENT_APP_ID, if(ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL).isNullOrEmpty()) SyncManager.getFlavorUrl(context)?: "" else ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)!!)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }
    fun setFirebaseAppStateKey(context: Context) {
        try {
            // The key value is the enum constant name, either BACKGROUND or FOREGROUND.
            Firebase.crashlytics.setCustomKey(APP_STATE, if (MyApplication.isAppInBackground()) APP_STATES.BACKGROUND.toString() else APP_STATES.FOREGROUND.toString())
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    enum class APP_STATES {
        BACKGROUND,
        FOREGROUND
    }
}
