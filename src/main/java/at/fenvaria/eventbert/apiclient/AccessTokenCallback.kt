package at.fenvaria.eventbert.apiclient

import android.content.Context
import retrofit2.Call
import retrofit2.Response

/**
 * Result of SyncManager.getToken. Every HTTP answer of the token endpoint goes to
 * onAccessTokenSuccess (check response.isSuccessful); a successful token is already stored when it
 * is called. Transport errors go to onAccessTokenFailure.
 */
interface AccessTokenCallback {
    fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context)
    fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context)
}
