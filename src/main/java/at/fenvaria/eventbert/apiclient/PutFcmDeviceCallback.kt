/*
 * Handles the reply to the request that updates an existing push-message device registration.
 * Success marks the device as updated and notifies SyncManager.fcmUpdatedCallback, without storing
 * anything under fcmDeviceIdKey the way the POST callback does. Failures are mapped by status: 401
 * may refresh the token, 403 clears the license state, and 404 may fall back to postFCMDevice.
 * eventbertAPI and fcmDeviceIdKey are held only to pass on to that fallback.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager.TAG
import at.fenvaria.eventbert.apiclient.SyncManager.fcmTokenCallback
import at.fenvaria.eventbert.apiclient.SyncManager.fcmUpdatedCallback
import at.fenvaria.eventbert.apiclient.SyncManager.getToken
import at.fenvaria.eventbert.apiclient.SyncManager.postFCMDevice
import at.fenvaria.eventbert.apiclient.SyncManager.printFCMDebugLog
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.util.PreferenceHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

//trying to update fcm device, if 404 -> create new one
//                                if 401 -> retry with token refresh, if still not working -> give up
class PutFcmDeviceCallback(private val logOutputName: String, private val context: Context, private val isRetry: Boolean, private val retryFailedPostWithPut: Boolean, private val eventbertAPI: MyJsonService, private val fcmDeviceIdKey: String) : Callback<FCMRegistration> {

    override fun onFailure(call: Call<FCMRegistration>, t: Throwable) {
        Log.d(TAG, "Update fcm device failed, url: ${call.request().url} error: ${t.message}")
        fcmUpdatedCallback?.onFcmUpdateFailed(t)
    }

    override fun onResponse(call: Call<FCMRegistration>, response: Response<FCMRegistration>) {
        Log.d(TAG, "putFCM url: ${call.request().url}")

        Log.d(TAG, "put fcm $logOutputName code: ${response.code()}")
        Log.d(TAG, "put fcm $logOutputName message: ${response.message()}")

        // A 2xx status with a null body is not treated as success. It falls into the when below,
        // matches none of its branches, and notifies nobody.
        if (response.isSuccessful && response.body() != null) {
            //update fcm device successful, nothing to do
            Log.d(TAG, "Update $logOutputName Fcm device")
            Log.d(TAG, "Code: ${response.code()}")
            printFCMDebugLog(call, response)

            PreferenceHelper.fcmDeviceUpdated(true, context)

            fcmUpdatedCallback?.onFcmUpdated(response)
        } else {
            // Codes not listed here, such as 500, end with no listener call at all.
            when (response.code()) {
                401 -> {
                    // A fresh token is requested only on the first attempt; with isRetry set, the
                    // listener gets Throwable("401").
                    if (!isRetry) {
                        Log.d(TAG, "FCM update invalid token -> retry...")
                        getToken(fcmTokenCallback, context)
                    } else {
                        Log.d(TAG, "FCM update invalid token -> no more retry")
                        fcmUpdatedCallback?.onFcmUpdateFailed(Throwable("401"))
                    }
                }
                403 -> {
                    Log.d(TAG, "FCM put failed: ${response.code()} / ${response.message()}")
                    //no valid license
                    PreferenceHelper.saveLicenseState(context, false)
                    fcmUpdatedCallback?.onFcmUpdateFailed(Throwable("403"))
                }

                404 -> {
                    //device not existing yet, try post once
                    if (retryFailedPostWithPut) {
                        Log.d(TAG, "retry failed PUT once with method POST")
                        postFCMDevice(eventbertAPI, fcmDeviceIdKey, isRetry, context)
                    } else {
                        fcmUpdatedCallback?.onFcmUpdateFailed(Throwable("404"))
                    }
                }
            }
        }
    }
}
