/*
 * Lists quizzes parsed from a JSON argument, together with each quiz's stored progress.
 * onCreateView binds the adapter to the same quizList and quizResults objects this fragment keeps.
 * onResume refills quizResults from default shared preferences, tells the adapter, and then
 * consumes any pending navigation target. openQuiz asks MainActivity to add a QuizFragment
 * carrying the quiz as JSON.
 */
package at.fenvaria.eventbert.ui.quiz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.quiz.QuizListViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The quizzes of a menu item or of the collections, each with its progress. A tap opens the quiz
 * in a QuizFragment.
 */
class QuizListFragment : Fragment() {

    companion object {
        /**
         * A TypeToken keeps the element type of the generic list, which Gson needs to build Quiz
         * objects rather than maps.
         */
        val QUIZ_LIST_TYPE: Type = object : TypeToken<ArrayList<Quiz>>() {}.type
        val QUIZ_LIST = "quiz_list"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        /**
         * Id of a quiz to open once the list is shown, set when a quiz link is followed.
         */
        val QUIZ_LIST_NAVIGATION_TARGET = "quiz_list_navigation_target"

        /**
         * A null flag counts as false; the flag only decides whether the toolbar shows a back
         * button.
         */
        fun newInstance(quizList: String, title: String?, addToBackStack: Boolean?) =
            QuizListFragment().apply {
                arguments = Bundle().apply {
                    putString(QUIZ_LIST, quizList)
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, addToBackStack ?: false)
                }
            }
    }

    var quizList = ArrayList<Quiz>()
    /**
     * Holds results only for quizzes that have stored data, so its positions need not line up with
     * quizList. The list is cleared and refilled but never replaced, because the adapter keeps
     * this instance.
     */
    val quizResults = ArrayList<QuizResult>()
    var quizListAdapter: QuizListViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.quiz_list_fragment, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, arguments?.getString(TITLE))
        if (arguments?.getBoolean(FRAGMENT_BACK) == true) {
            (activity as MainActivity).setToolbarStyle(toolbar, true)
        }

        quizList = Gson().fromJson(arguments?.getString(QUIZ_LIST), QUIZ_LIST_TYPE)
        quizListAdapter = QuizListViewAdapter(
            requireContext(), R.layout.quiz_list_cell, quizList, quizResults
        )
        val listView = view.findViewById<ListView>(R.id.quizListView)
        listView.adapter = quizListAdapter
        // The click position indexes quizList directly.
        listView.setOnItemClickListener { _, _, position, _ -> openQuiz(quizList[position]) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Results change while a quiz is played, so they are read again each time the list shows.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        quizResults.clear()
        for (quiz in quizList) {
            // A missing key gives null, fromJson of null gives null, and the quiz is skipped; a
            // corrupt entry is logged and skipped.
            val stored = sharedPreferences.getString(String.format(QuizFragment.QUIZ_RESULT_KEY, quiz.id), null)
            try {
                Gson().fromJson<QuizResult>(stored, QuizFragment.QUIZ_RESULT_TYPE)?.let { quizResults.add(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        quizListAdapter?.notifyDataSetChanged()

        // -1 means no target. The key is removed before the quiz opens, so the quiz opens only
        // once even though onResume runs again on return; an id not in this list is dropped as
        // well.
        val targetId = sharedPreferences.getLong(QUIZ_LIST_NAVIGATION_TARGET, -1)
        if (targetId != -1L) {
            sharedPreferences.edit().remove(QUIZ_LIST_NAVIGATION_TARGET).apply()
            quizList.firstOrNull { it.id == targetId }?.let { openQuiz(it) }
        }
    }

    private fun openQuiz(quiz: Quiz) {
        (activity as MainActivity).addChildFragment(
            QuizFragment.newInstance(quiz.title, Gson().toJson(quiz), true, requireContext())
        )
    }
}
