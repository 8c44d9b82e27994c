package at.fenvaria.eventbert.util

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService

/**
 * Keeps the intent that describes the current quiz challenge's destination in the preferences, so
 * the location service finds it again after the process was restarted.
 */
object LocationServiceManager {
    private const val LOCATION_UPDATES_INTENT = "location_updates_intent"

    /**
     * The intent carries the LocationUpdatesForegroundService extras (challenge id, get-ready
     * message, destination latitude, longitude and range). It is stored before the service starts
     * because the service reads it in onCreate.
     */
    fun startService(context: Context, intent: Intent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(LOCATION_UPDATES_INTENT, intent.toUri(Intent.URI_INTENT_SCHEME)).apply()
        LocationUpdatesForegroundService.start(context)
    }

    fun loadLocationUpdatesIntent(context: Context): Intent? {
        val stored = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(LOCATION_UPDATES_INTENT, null) ?: return null
        return Intent.parseUri(stored, Intent.URI_INTENT_SCHEME)
    }

    fun deleteStoredLocationUpdateIntent(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(LOCATION_UPDATES_INTENT).apply()
    }

    /**
     * Without forceStop, a stop that arrives while the service is still starting waits until it
     * is in the foreground.
     */
    fun stopService(context: Context, forceStop: Boolean = false) {
        LocationUpdatesForegroundService.stop(context, forceStop)
    }
}
