/*
 * Reads the quiz from its JSON argument and its QuizResult from default shared preferences under
 * QUIZ_RESULT_KEY formatted with the quiz id, the entry that QuizChallengeFragment writes. It
 * shows either the score or a start/continue button. A click clears the quiz's paused flag and
 * reports the index to resume at to the QuizStartedListener.
 */
package at.fenvaria.eventbert.ui.quiz

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.quiz.QuizStartedListener
import com.github.piasy.biv.view.BigImageView
import com.google.gson.Gson

/**
 * The start page of a quiz: title, text and image, a button that starts the quiz or continues it
 * at the first unanswered challenge, and the points once the quiz is finished or results are asked
 * for.
 */
class QuizStartFragment : Fragment() {

    companion object {
        val QUIZ = "quiz"
        val SHOW_RESULTS = "show_results"

        fun newInstance(serializedQuiz: String, context: Context, shouldShowResults: Boolean) =
            QuizStartFragment().apply {
                arguments = Bundle().apply {
                    putString(QUIZ, serializedQuiz)
                    putBoolean(SHOW_RESULTS, shouldShowResults)
                }
            }
    }

    private var quizStartedListener: QuizStartedListener? = null

    fun setQuizStartListener(l: QuizStartedListener) {
        quizStartedListener = l
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.quiz_start_fragment, container, false)
        val quiz: Quiz = Gson().fromJson(arguments?.getString(QUIZ), QuizFragment.QUIZ_TYPE)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Missing or unreadable data gives null, which is treated as a quiz not yet started.
        val quizResult: QuizResult? = try {
            Gson().fromJson(
                sharedPreferences.getString(String.format(QuizFragment.QUIZ_RESULT_KEY, quiz.id), null),
                QuizFragment.QUIZ_RESULT_TYPE
            )
        } catch (e: Exception) {
            null
        }

        view.findViewById<TextView>(R.id.quiz_start_title).text = quiz.title
        view.findViewById<TextView>(R.id.quiz_start_text).text = quiz.text
        val image = view.findViewById<BigImageView>(R.id.quiz_start_image)
        if (quiz.image.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            image.showImage(Uri.parse(quiz.image))
        }

        val resultText = view.findViewById<TextView>(R.id.quiz_start_result)
        val startButton = view.findViewById<Button>(R.id.quiz_start_button)
        // Points show only when a result exists and the quiz is finished or results were asked
        // for. With SHOW_RESULTS set but no stored result, the start button appears instead.
        if (quizResult != null && (arguments?.getBoolean(SHOW_RESULTS) == true || quizResult.endDate != null)) {
            resultText.text = getString(R.string.quiz_result_points, quizResult.getPoints(), quizResult.maxPoints)
            resultText.visibility = View.VISIBLE
            startButton.visibility = View.GONE
        } else {
            // The resume index is the number of stored answers; for example, 2 answers continue at
            // index 2, the third challenge.
            val challengeIndex = quizResult?.answers?.size ?: 0
            startButton.setText(if (challengeIndex > 0) R.string.quiz_continue_button else R.string.quiz_start_button)
            startButton.setOnClickListener {
                // The paused flag is cleared before the listener takes over.
                sharedPreferences.edit()
                    .putBoolean(String.format(QuizFragment.QUIZ_PAUSED, quiz.id), false).apply()
                quizStartedListener?.onQuizStarted(challengeIndex)
            }
        }
        return view
    }
}
