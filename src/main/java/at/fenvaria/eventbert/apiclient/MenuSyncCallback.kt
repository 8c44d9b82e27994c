package at.fenvaria.eventbert.apiclient

import retrofit2.Call
import retrofit2.Response

/**
 * Listener of SyncManager.menuCallbacks, told about menu syncs that are not part of a full sync.
 */
interface MenuSyncCallback {
    fun onMenuSyncSucess(call: Call<Any>, response: Response<Any>)
    fun onMenuSyncFailure(call: Call<Any>, t: Throwable)
}
