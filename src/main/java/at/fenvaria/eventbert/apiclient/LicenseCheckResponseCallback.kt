/*
 * Relays the result of the license-check request to every listener in
 * SyncManager.checkLicenseCallbacks. Each outcome is first logged through myApp's
 * logFirebaseEvent, with the HTTP status code or the error message as the result. A successful
 * HTTP response goes to onLicenseCheckSuccess along with the original call and response. An
 * unsuccessful status or a transport failure goes to onLicenseCheckFailure. Listeners are always
 * iterated over a copy of the shared list.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.EventCode
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LicenseCheckResponseCallback(
        private val myApp: Ref.ObjectRef<MyApplication>,
        private val context: Context
) : Callback<EventCode> {
    override fun onResponse(call: Call<EventCode>, response: Response<EventCode>) {

        Log.d(SyncManager.TAG, "checkLicenseCall onRepsonse: ${response.code()}")
        // A snapshot copy lets listeners register or unregister during the loop without disturbing
        // the iteration.
        val callbacks = CopyOnWriteArrayList(SyncManager.checkLicenseCallbacks)
        myApp.element?.logFirebaseEvent(context.getString(R.string.fa_check_license_response), result = response.code().toString())
                ?: run {
            Log.d(SyncManager.TAG, "cant use myApplication to log FirebaseEvent")
        }
        if (response.isSuccessful) {
            Log.d(SyncManager.TAG, "license check response is scucessful")
            Log.d(SyncManager.TAG, "license check callbacks: ${SyncManager.checkLicenseCallbacks}")
            for (callback in callbacks) {
                callback.onLicenseCheckSuccess(call, response)
            }
        } else {
            for (callback in callbacks) {
                // The throwable's message is the status code, so a 403 reply yields
                // Throwable("403").
                callback.onLicenseCheckFailure(Throwable(response.code().toString()))
            }
        }
    }

    override fun onFailure(call: Call<EventCode>, t: Throwable) {
        Log.d(SyncManager.TAG, "license check response failed: ${t.message}")
        Log.d(SyncManager.TAG, "license check callbacks: ${SyncManager.checkLicenseCallbacks}")
        // A null error message is logged as an empty string.
        myApp.element?.logFirebaseEvent(context.getString(R.string.fa_check_license_response), result = t.message
                ?: "")
                ?: run {
            Log.d(SyncManager.TAG, "cant use myApplication to log FirebaseEvent")
        }
        val callbacks = CopyOnWriteArrayList(SyncManager.checkLicenseCallbacks)
        for (callback in callbacks) {
            callback.onLicenseCheckFailure(t)
        }
    }
}
