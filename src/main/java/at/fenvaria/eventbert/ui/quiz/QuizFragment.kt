/*
 * Hosts a quiz in a toolbar screen whose single child slot alternates between a start screen and
 * one challenge screen at a time. The quiz JSON travels through default shared preferences:
 * newInstance writes it, onCreateView reads and parses it, and it is passed on to each child.
 * Per-quiz progress and the pause flag are also read from preferences under keys built from the
 * quiz id. Control loops through listener callbacks: the start screen calls onQuizStarted, each
 * challenge calls onQuestionAnswered, and that either opens the next challenge or, after the last
 * one, returns to the start screen with results. The toolbar back arrow pauses a running challenge
 * or leaves the quiz.
 */
package at.fenvaria.eventbert.ui.quiz

import android.Manifest
import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.EVBBaseFragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import at.fenvaria.eventbert.util.quiz.QuizStartedListener
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Date

class QuizFragment : EVBBaseFragment(), QuizStartedListener, QuestionAnsweredListener {

    companion object {
        /**
         * These TypeTokens give Gson the target types when parsing the stored quiz and result
         * JSON.
         */
        val QUIZ_TYPE: Type = object : TypeToken<Quiz?>() {}.type
        val QUIZ_RESULT_TYPE: Type = object : TypeToken<QuizResult?>() {}.type

        val CURRENT_QUIZ_LINK = "current_universal_link"
        val CURRENT_QUIZ_KEY_QUIZ_FRAGMENT = "current_quiz_key_quiz_fragment"
        /**
         * QUIZ_PAUSED and QUIZ_RESULT_KEY are format patterns with the quiz id filled into %d, so
         * a quiz with id 7 uses "quiz_paused_7" and "quiz_result_7", and each quiz keeps its own
         * entries.
         */
        val QUIZ_PAUSED = "quiz_paused_%d"
        val QUIZ_RESULT_KEY = "quiz_result_%d"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        val QUIZ = "quiz"

        /**
         * The quiz JSON is written to shared preferences rather than to the arguments, so every
         * instance reads whichever quiz was stored most recently. A null fragmentBack is stored as
         * false.
         */
        fun newInstance(
            title: String?,
            serializedQuiz: String,
            fragmentBack: Boolean?,
            context: Context,
        ): QuizFragment {
            val quizFragment = QuizFragment()
            val args = Bundle()
            args.putString(TITLE, title)
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CURRENT_QUIZ_KEY_QUIZ_FRAGMENT, serializedQuiz).apply()
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            quizFragment.arguments = args

            return quizFragment
        }

        val PERMISSION_REQUEST_FINE_LOCATION: Int = 1
        val PERMISSION_REQUEST_COARSE_LOCATION: Int = 2
    }

    val TAG = QuizFragment::class.java.getSimpleName()
    var title: String? = null
    var fragmentBack: Boolean = false

    /**
     * Set after the first notification permission request, so that later starts go ahead without
     * asking again.
     */
    var permissionAlreadyAskedFor: Boolean = false

    var quiz: Quiz? = null
    var quizResult: QuizResult? = null

    /**
     * The raw quiz JSON, kept so that it can be handed to each child fragment's newInstance.
     */
    var serializedQuiz: String? = null

    /**
     * The child currently in quizFragmentContainer; its type decides what the back arrow does.
     */
    var currentChildFragment: Fragment? = null

    /**
     * Holds -1 when no start is pending; otherwise it holds the challenge index that waits for the
     * permission answer.
     */
    var challengeIndexStart = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Log.d(TAG, "onCreateView")

        val rootView = inflater.inflate(R.layout.quiz_controller_layout, container, false)

        title = arguments?.getString(TITLE)
        // The default of true only applies if the key is missing, and newInstance always sets it;
        // the !! throws if the fragment has no arguments.
        fragmentBack = arguments?.getBoolean(FRAGMENT_BACK, true)!!
        // A missing or empty title falls back to "Quiz", and a title in the parsed quiz overrides
        // both.
        if (title == null || title.isNullOrEmpty()) {
            title = "Quiz"
        }
        val toolbar = rootView.findViewById<Toolbar>(R.id.fragment_quiz_toolbar)

        showBackButton(fragmentBack)

        // The image viewer library is initialized with a Glide loader on the application context
        // every time the view is created.
        BigImageViewer.initialize(GlideImageLoader.with(activity?.applicationContext))

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        serializedQuiz = sharedPreferences.getString(CURRENT_QUIZ_KEY_QUIZ_FRAGMENT, "")

        quiz = Gson().fromJson(serializedQuiz, QUIZ_TYPE)

        if (quiz?.title != null) {
            title = quiz?.title
        }
        (activity as MainActivity).setToolbarStyle(toolbar!!, title)
        // Analytics is wrapped so that a failure, including a null id or title hitting the !!,
        // only prints a stack trace and the view is still returned.
        try {
            (requireActivity() as MainActivity).logFirebaseEvent(
                getString(R.string.fa_quiz_opened),
                quiz?.id!!,
                quiz?.title!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }



        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPermissionRequestResult(permission: String, isGranted: Boolean) {
        Log.d(TAG, "onPermissionRequestResult: $permission / $isGranted")
        when (permission) {
            // isGranted is not checked, so the pending start runs whether the permission was
            // granted or denied. The index is then cleared, so a later result starts nothing.
            Manifest.permission.POST_NOTIFICATIONS -> {
                // The quiz whose start asked for the permission starts now.
                if (challengeIndexStart != -1) executeQuizStart(challengeIndexStart)
                challengeIndexStart = -1
            }
        }
    }

    override fun onMultiplePermissionRequestResult(permissions: Map<String, Boolean>) {
    }

    /**
     * The result is reloaded on every resume. A quiz that has started, has not ended and is not
     * paused continues straight away: with 2 stored answers it calls onQuizStarted(2). Every other
     * case shows the start screen without results.
     */
    override fun onResume() {
        Log.d(TAG, "onResume")
        quizResult = loadOrCreateQuizResult()
        if (quizResult?.startDate != null && quizResult?.endDate == null && !isQuizPaused()) {
            Log.d(TAG, "resumingQuiz")
            onQuizStarted(quizResult?.answers!!.size)
        } else {
            Log.d(TAG, "showQuizStartFragment")
            showQuizStartFragment(false)
        }

        //SET UNIVERSAL LINK
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putString(CURRENT_QUIZ_LINK, universalQuizLink).apply()
        super.onResume()
    }

    override fun onStop() {
        Log.d(TAG, "onStop")

        if (currentChildFragment != null && currentChildFragment is QuizChallengeFragment
            && !isQuizPaused()
        ) {

        }
        super.onStop()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        currentChildFragment = null
        super.onDestroy()
    }

    private val universalQuizLink: String
        get() {
            // The link is the sync manager's current base URL followed by "quiz/" and the quiz id.
            return SyncManager.getCurrentUrl(requireContext()) + "quiz/" + quiz?.id
        }

    private fun resetUniversalQuizLink(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(CURRENT_QUIZ_LINK)
            .apply()
    }

    override fun onQuizStarted(challengeIndex: Int) {
        Log.d(TAG, "onQuizStarted with challenge index: $challengeIndex")

        // From API 33 on, notifications need a runtime permission. On the first unanswered attempt
        // only the request is made, and the quiz starts once it is answered. Every later call
        // starts the quiz without asking again. The flag is an instance field, so it resets when
        // the fragment is recreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (this.checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                challengeIndexStart = -1
                executeQuizStart(challengeIndex)
            } else {
                if (permissionAlreadyAskedFor) {
                    //already asked so don't ask again
                    challengeIndexStart = -1
                    executeQuizStart(challengeIndex)
                } else {
                    // The index is kept so that onPermissionRequestResult can start this challenge
                    // once the user answers.
                    challengeIndexStart = challengeIndex
                    this.requestPermission(
                        Manifest.permission.POST_NOTIFICATIONS,
                        getString(
                            R.string.notification_permission_rationale
                        )
                    )
                    permissionAlreadyAskedFor = true
                }
            }
        } else {
            executeQuizStart(challengeIndex)
        }
    }

    private fun executeQuizStart(challengeIndex: Int) {
        Log.d(TAG, "executeQuizStart")
        // Only index 0 counts as a fresh start, so the started event is not logged when a paused
        // or interrupted quiz continues at a later challenge.
        if (challengeIndex == 0) {
            try {
                (requireActivity() as MainActivity).logFirebaseEvent(
                    getString(R.string.fa_quiz_started),
                    quiz?.id!!,
                    quiz?.title!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Without challenges nothing is shown and the current child stays in place.
        if (quiz?.challenges != null && !quiz?.challenges!!.isEmpty()) {
            val link = universalQuizLink

            showChallengeFragment(challengeIndex)
        }
    }

    override fun onQuestionAnswered(challengeIndex: Int) {
        Log.d(TAG, "onQuestionAnswered with challenge index: $challengeIndex")

        // The location service is stopped after each answer.
        LocationServiceManager.stopService(requireContext())

        // With 5 challenges, an answer at index 3 opens index 4, while an answer at index 4 fails
        // the check and completes the quiz.
        if (challengeIndex + 1 < quiz?.challenges!!.size) {
            // The start date is set only if it is missing, on the in-memory result.
            if (quizResult!!.startDate == null) {
                quizResult!!.startDate = Date()
            }

            showChallengeFragment(challengeIndex + 1)
        } else {
            //event quiz completed
            try {
                (requireActivity() as MainActivity).logFirebaseEvent(
                    getString(R.string.fa_quiz_completed),
                    quiz?.id!!,
                    quiz?.title!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //QUIZ completed

            //RESET UNIVERSAL LINK
            resetUniversalQuizLink(requireContext())

            // This hide step is needed because showQuizStartFragment(…) calls
            // showBackButton(false), which leaves an existing arrow untouched.
            if (!fragmentBack) {
                hideBackButton()
            }
            showQuizStartFragment(true)
            // Completion clears the in-progress flag, as pausing from the back arrow does.
            SyncFlagManager.removeQuizInProgressFlag(requireContext())
        }
    }

    private fun showChallengeFragment(challengeIndex: Int) {
        // A failure while logging analytics is caught, so the challenge fragment is still created.
        try {
            val challenge = quiz?.challenges!![challengeIndex]
            (requireActivity() as MainActivity).logFirebaseEvent(
                getString(R.string.fa_quiz_challenge_started),
                challenge.id,
                challenge.title
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val challengeFragment =
            QuizChallengeFragment.newInstance(
                serializedQuiz!!,
                challengeIndex, requireContext()
            )

        // The challenge reports its answer back through onQuestionAnswered.
        challengeFragment.setChallengeAnsweredListener(this)

        // The old child is removed in its own transaction before the replace adds the new one.
        if (currentChildFragment != null) {
            childFragmentManager.beginTransaction()
                .remove(currentChildFragment!!)
                .commit()
        }

        currentChildFragment = challengeFragment

        childFragmentManager.beginTransaction()
            .replace(R.id.quizFragmentContainer, challengeFragment).commit()

        // The arrow is always shown during a challenge, because it is the way to pause it.
        showBackButton(true)
    }

    /**
     * shouldShowResults is true only after the last challenge, and false on resume or pause.
     */
    private fun showQuizStartFragment(shouldShowResults: Boolean) {
        Log.d(TAG, "in showQuizStartFragment")
        val quizStartFragment =
            QuizStartFragment.newInstance(serializedQuiz!!, requireContext(), shouldShowResults)

        // The start screen reports back through onQuizStarted.
        quizStartFragment.setQuizStartListener(this)

        if (currentChildFragment != null) {
            childFragmentManager.beginTransaction()
                .remove(currentChildFragment!!)
                .commit()
        }

        currentChildFragment = quizStartFragment

        childFragmentManager.beginTransaction()
            .replace(R.id.quizFragmentContainer, quizStartFragment)
            .commit()

        // With fragmentBack false this call changes nothing, so callers that need the arrow gone
        // hide it themselves first.
        showBackButton(fragmentBack)
    }


    /**
     * maxPoints is the sum of all challenge points, for example 10 + 20 + 5 = 35. It is recomputed
     * from the current quiz on every load, overriding any stored value.
     */
    private fun loadOrCreateQuizResult(): QuizResult {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        var maxPoints = 0
        for (c in quiz?.challenges!!) {
            maxPoints += c.points
        }

        val sharedPreferencesValue =
            sharedPreferences.getString(java.lang.String.format(QUIZ_RESULT_KEY, quiz?.id), null)
        // With no stored result, a new one is sized to the number of challenges.
        return if (sharedPreferencesValue == null) {
            val q = QuizResult(quiz?.id!!, quiz?.challenges!!.size)
            q.maxPoints = maxPoints
            q
        } else {
            val gson = Gson()
            try {
                val q = gson.fromJson(sharedPreferencesValue, QUIZ_RESULT_TYPE) as QuizResult
                q.maxPoints = maxPoints
                q
            } catch (e: Exception) {
                // If parsing the stored JSON fails, a fresh result is returned, and maxPoints is
                // not set on it.
                QuizResult(quiz?.id!!, quiz?.challenges!!.size)
            }
        }
    }

    private fun hideBackButton() {
        val quizToolbar = view?.findViewById<Toolbar>(R.id.fragment_quiz_toolbar)
        quizToolbar?.navigationIcon = null
    }

    /**
     * With value false nothing happens. The arrow is tinted with the styling's navBarTintColor
     * when styling exists. API 29 and later use BlendModeColorFilter, and older versions use the
     * PorterDuff overload.
     */
    private fun showBackButton(value: Boolean) {
        if (value) {
            val back = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.getStyling() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    back?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.getStyling()?.navBarTintColor),
                        BlendMode.SRC_ATOP
                    )
                } else {
                    back?.setColorFilter(
                        Color.parseColor(SyncManager.getStyling()?.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            val quizToolbar = view?.findViewById<Toolbar>(R.id.fragment_quiz_toolbar)

            quizToolbar?.navigationIcon = back
            quizToolbar?.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            // The toolbar is looked up on the fragment's view, so before the view exists no arrow
            // or listener is set.
            quizToolbar?.setNavigationOnClickListener { view ->
                run {
                    Log.d(TAG, "onNavigationClickListener")
                    // During a challenge, the arrow logs the pause and clears the in-progress
                    // flag. It also stops location and beacon tracking, marks the quiz paused,
                    // cancels the location notification and returns to the start screen without
                    // results.
                    if (currentChildFragment != null && currentChildFragment is QuizChallengeFragment) {
                        Log.d(TAG, "backPressed")
                        try {
                            val challenge = (currentChildFragment as QuizChallengeFragment)
                                .getCurrentChallenge()
                            (requireActivity() as MainActivity).logFirebaseEvent(
                                getString(R.string.fa_quiz_challenge_paused),
                                challenge.id,
                                challenge.title
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        val q = currentChildFragment as QuizChallengeFragment
                        SyncFlagManager.removeQuizInProgressFlag(requireContext())
                        LocationServiceManager.stopService(requireContext())
                        q.stopBeaconRanging()
                        q.setQuizPaused(true)
                        q.cancelLocationReachedNotification()
                        if (!fragmentBack) {
                            hideBackButton()
                        }
                        showQuizStartFragment(false)
                    } else if (currentChildFragment != null && currentChildFragment is QuizStartFragment
                        && fragmentBack
                    ) {
                        requireActivity().onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * The per-quiz pause flag defaults to false, and onResume reads it to decide whether to
     * continue. It throws if no quiz was parsed.
     */
    private fun isQuizPaused(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean(String.format(QUIZ_PAUSED, quiz!!.id), false)
    }

}
