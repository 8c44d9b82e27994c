/*
 * Handles the reply to the request that registers this device for push messages. On success with a
 * body, the returned id is saved under fcmDeviceIdKey, PreferenceHelper marks the device as
 * updated, and SyncManager.fcmUpdatedCallback is told. A 401 asks for a fresh token through
 * getToken unless isRetry is already set. A 403 records that no valid license is held.
 * logOutputName only labels the log lines.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager.TAG
import at.fenvaria.eventbert.apiclient.SyncManager.fcmTokenCallback
import at.fenvaria.eventbert.apiclient.SyncManager.fcmUpdatedCallback
import at.fenvaria.eventbert.apiclient.SyncManager.getToken
import at.fenvaria.eventbert.apiclient.SyncManager.printFCMDebugLog
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.util.PreferenceHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostFcmDeviceCallback(private val logOutputName: String, private val prefs: SharedPreferences, private val fcmDeviceIdKey: String, private val context: Context, private val isRetry: Boolean) : Callback<FCMRegistration> {

    override fun onFailure(call: Call<FCMRegistration>, t: Throwable) {

        Log.d(TAG, "POST fcm device failed, url: ${call.request().url} error: ${t.message}")
        fcmUpdatedCallback?.onFcmUpdateFailed(t)
    }

    override fun onResponse(call: Call<FCMRegistration>, response: Response<FCMRegistration>) {
        Log.d(TAG, "postFCM Url: ${call.request().url}")

        Log.d(TAG, "post fcm $logOutputName code: ${response.code()}")
        Log.d(TAG, "post fcm $logOutputName message: ${response.message()}")
        Log.d(TAG, "fcm callbacks: $fcmUpdatedCallback")

        // Statuses other than a successful reply with a body, 401 and 403 reach no listener; only
        // the log lines above record them.
        if (response.isSuccessful && response.body() != null) {
            // apply() queues the disk write asynchronously, but the new id is visible through
            // prefs right away.
            prefs.edit().putLong(fcmDeviceIdKey, response.body()?.id!!).apply()
            Log.d(TAG, "New $logOutputName Fcm device")
            printFCMDebugLog(call, response)

            PreferenceHelper.fcmDeviceUpdated(true, context)

            fcmUpdatedCallback?.onFcmUpdated(response)
        } else if (response.code() == 401) {
            //invalid, try to login with stored credentials
            if (!isRetry) {
                Log.d(TAG, "FCM update invalid token -> retry...")
                // With isRetry false, a fresh token is requested using SyncManager's
                // fcmTokenCallback instead of reporting the failure now.
                getToken(fcmTokenCallback, context)
            } else {
                Log.d(TAG, "FCM update invalid token -> no more retry")
                // With isRetry true, the listener gets Throwable("401") and no further token is
                // requested.
                fcmUpdatedCallback?.onFcmUpdateFailed(Throwable("401"))
            }
        } else if (response.code() == 403) {
            // Besides failing the listener with Throwable("403"), the stored license state is set
            // to false.
            Log.d(TAG, "FCM post failed: ${response.code()} / ${response.message()}")
            //no valid license
            PreferenceHelper.saveLicenseState(context, false)
            fcmUpdatedCallback?.onFcmUpdateFailed(Throwable("403"))
        }
    }
}
