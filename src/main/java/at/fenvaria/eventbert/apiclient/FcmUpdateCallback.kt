package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.FCMRegistration
import retrofit2.Response

/**
 * Result of SyncManager.updateFCMDevice. A refused update carries the HTTP status as the message of
 * t, for example "403".
 */
interface FcmUpdateCallback {
    fun onFcmUpdated(response: Response<FCMRegistration>)
    fun onFcmUpdateFailed(t: Throwable)
}
