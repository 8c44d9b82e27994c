package at.fenvaria.eventbert.apiclient

import retrofit2.Call
import retrofit2.Response

/**
 * Listener of SyncManager.quizCallbacks.
 */
interface QuizSyncCallback {
    fun onQuizSyncSuccess(call: Call<Any>, response: Response<Any>)
    fun onQuizSyncFailure(call: Call<Any>, t: Throwable)
}
