/*
 * Handles the quiz request result. On success it stores the quizzes in SyncManager.quizList and on
 * the device; when the request fails it falls back to the quizzes already stored. Unlike the menu
 * and styling callbacks, it always reports to SyncManager.quizCallbacks and then sets waitOn to
 * true.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.Quiz
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncQuizCallback(
    private val context: Context,
    private val waitOn: AtomicBoolean
) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d(SyncManager.TAG, "onQuizSyncFailure")

        SyncManager.quizList = SyncManager.readQuizItems(context)

        for (callback in SyncManager.quizCallbacks) {
            callback.onQuizSyncFailure(call, t)
        }
        waitOn.set(true)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {

        if (response.isSuccessful) {

            val quizList: List<Quiz> = response.body()!! as List<Quiz>

            SyncManager.quizList = quizList

            // Each quiz gets its own sync timestamp keyed by its id; an empty list records none.
            if (SyncManager.quizList != null && !SyncManager.quizList!!.isEmpty()) {
                for (quiz in SyncManager.quizList!!) {
                    SyncFlagManager.setQuizSyncTimestamp(quiz.id, Calendar.getInstance(), context)
                }
            }

            SyncManager.saveQuizItems(quizList, context)

            for (callback in SyncManager.quizCallbacks) {
                callback.onQuizSyncSuccess(call, response)
            }
        } else if(response.code() == 401){
            Log.d(SyncManager.TAG, "sync quiz errorCode: 401")
            for (callback in SyncManager.quizCallbacks)
                callback.onQuizSyncFailure(call, Throwable(response.code().toString()))
        }else {
            for (callback in SyncManager.quizCallbacks)
                callback.onQuizSyncFailure(call, Throwable(response.code().toString()))
        }

        waitOn.set(true)
    }
}
