package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.EventCode
import retrofit2.Call
import retrofit2.Response

/**
 * Result of SyncManager.syncEventCodes: every HTTP answer goes to onEventAppsSyncSuccess, transport
 * errors to onEventAppsSyncFailure.
 */
interface EventAppsSyncCallback {
    fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>)
    fun onEventAppsSyncFailure(call: Call<List<EventCode>>, t: Throwable)
}
