/*
 * Reads quizzes from the quiz table through Room queries. Wrappers run each query on a new thread
 * and block the caller on a CountDownLatch until it returns.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Quiz
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class QuizDao : BaseDao<Quiz>() {
    @Query("SELECT * FROM quiz")
    abstract fun getAllQuiz(): List<Quiz>

    /**
     * Returns null when no quiz has that id.
     */
    @Query("SELECT * FROM quiz WHERE quizId = :id")
    abstract fun getQuizById(id: Long): Quiz?

    @Query("SELECT quizId FROM quiz WHERE deleted = 0")
    abstract fun getNonDeletedQuizIds(): List<Long>

    /**
     * The empty starting list is what the caller gets if the query throws on the worker thread.
     */
    fun getAllQuizAsync(): List<Quiz>{
        var quizzes: List<Quiz> = ArrayList()

        CountDownLatch(1).apply {
            thread{
                try {
                    quizzes = getAllQuiz()
                } finally {
                    countDown();
                }
            }
            await()
        }
        return quizzes
    }

    /**
     * Null here means either no matching quiz or a query that failed on the worker thread.
     */
    fun getQuizByIdAsync(id: Long): Quiz?{
        var quiz: Quiz? = null

        CountDownLatch(1).apply {
            thread{
                try {
                    quiz = getQuizById(id)
                } finally {
                    countDown();
                }
            }
            await()
        }
        return quiz
    }

    /**
     * Returns only the ids of quizzes whose deleted is 0.
     */
    fun getNonDeletedQuizIdsAsync(): List<Long> {
        var quizIdList : List<Long> = ArrayList()

        CountDownLatch(1).apply {
            thread {
                try {
                    quizIdList = getNonDeletedQuizIds()
                } finally {
                    countDown()
                }
            }
            await()
        }
        return quizIdList
    }
}
