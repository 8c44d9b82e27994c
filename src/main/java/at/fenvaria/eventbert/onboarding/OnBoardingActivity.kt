/*
 * Builds an onboarding pager from an EventApp sent as JSON in the launching intent, plus optional
 * color strings. onCreate decodes the extras, sorts pages by step, drops deleted ones and makes
 * one OnBoardingFragment per remaining page, with the last one showing a finish button. Fragments
 * read strict mode, the privacy policy URL and legal acceptance from this activity, and can lock
 * or unlock swiping. Legal acceptance is kept as a timestamp in default shared preferences.
 */
package at.fenvaria.eventbert.onboarding

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.EventApp
import at.fenvaria.eventbert.data.OnboardingPage
import at.fenvaria.eventbert.onboarding.ui.main.OnBoardingFragment
import at.fenvaria.eventbert.onboarding.ui.main.OnBoardingViewPagerAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Calendar

class OnBoardingActivity : AppCompatActivity() {

    private var legalAccepted: Boolean? = null

    var legalUrl: String? = null
        private set

    private var strictMode: Boolean? = null

    var backgroundColor: String? = null

    var textColor: String? = null


    var titleColor: String? = null

    /**
     * Filled once in onCreate in display order; the adapter and the page callback index into it by
     * pager position.
     */
    private val fragments = ArrayList<Fragment>()

    lateinit var viewPager: ViewPager2


    companion object {
        val FINISH_WITH_RESULT_OK = 1
        val FINISH_WITH_RESULT_SKIP = -1

        val EVENT_APP = "event_app"
        val EVENT_APP_TYPE: Type = object : TypeToken<EventApp>() {}.type

        val LEGAL_TIMESTAMP = "legal_timestamp_key"

        /**
         * Returns -1 when no acceptance was ever saved, which isLegalAccepted reads as not
         * accepted.
         */
        fun getStoredLegalTimestamp(context: Context) : Long {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getLong(LEGAL_TIMESTAMP, -1)
        }
        /**
         * Stores the current time in milliseconds; apply writes to disk asynchronously, but later
         * reads from the same preferences see the value at once.
         */
        fun saveLegalTimestamp(context: Context) {
            val timestamp = Calendar.getInstance().timeInMillis

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putLong(LEGAL_TIMESTAMP, timestamp).apply()
        }

        val ONBOARDING_BACKGROUND_COLOR = "background_color"
        val ONBOARDING_TITLE_COLOR = "title_color"
        val ONBOARDING_TEXT_COLOR = "text_color"

    }


    private val onBoardingPageChangedCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            fragments[position].apply {
            }
        }

    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        var eventApp : EventApp? = null

        // finish() does not end onCreate, so with no extras eventApp stays null and the pager is
        // built with no pages.
        if (intent == null || intent.extras == null) {
            finish()
        } else {
            eventApp = Gson().fromJson<EventApp>(intent.getStringExtra(EVENT_APP), EVENT_APP_TYPE )
            backgroundColor = intent.getStringExtra(ONBOARDING_BACKGROUND_COLOR)
            titleColor = intent.getStringExtra(ONBOARDING_TITLE_COLOR)
            textColor = intent.getStringExtra(ONBOARDING_TEXT_COLOR)
        }

        try {

            // Color.parseColor throws for a null or unknown string, and the catch leaves the
            // layout's own background.
            findViewById<CoordinatorLayout>(R.id.onboarding_main_layout).setBackgroundColor(Color.parseColor(backgroundColor))
        } catch (e: Exception) {
            e.printStackTrace()
        }


       val pages = eventApp?.onBoarding?.pages ?: ArrayList()

        // Sorts in place by ascending step, e.g. steps 3, 1, 2 become 1, 2, 3.
        if (pages.size > 1) {
            pages.sortBy { page ->
                page.step
            }
        }

        val visiblePages = ArrayList<OnboardingPage>()
        for(page in pages) {
            // Only pages whose deleted flag equals false are shown.
            if (page.deleted == false) {
                visiblePages.add(page)
            }
        }



        strictMode = eventApp?.onBoarding?.strict_mode

        legalUrl = eventApp?.privacy_policy_url

        for (page in visiblePages) {

            // An empty image string is passed as null, so the fragment gets no image.
            val image = if (page.image.isNullOrEmpty()) null else page.image

            val fragment = OnBoardingFragment.newInstance(page.title, page.description, image, page.action, titleColor , textColor)

            // Compares by equality with the last visible page, so that page's fragment gets the
            // finish button.
            if (page == visiblePages.last()) {
                (fragment as OnBoardingFragment).shouldShowFinishButton = true
            }

            fragments.add(fragment)
        }


        val adapter = OnBoardingViewPagerAdapter(this, fragments.size, fragments)

        viewPager = findViewById<ViewPager2>(R.id.view_pager).apply {
            this.adapter = adapter
        }

        viewPager.registerOnPageChangeCallback(onBoardingPageChangedCallback)

        // Tab dots only mirror the current page; as they are not clickable, pages change by
        // swiping or from code.
        TabLayoutMediator(findViewById(R.id.tabDots), viewPager) { tab, position ->
            tab.view.isClickable = false
        }.attach()

    }

    override fun onDestroy() {
        findViewById<ViewPager2>(R.id.view_pager).unregisterOnPageChangeCallback(onBoardingPageChangedCallback)
        super.onDestroy()
    }


    /**
     * Needs viewPager set by onCreate; it blocks user swiping but not page changes made from code.
     */
    fun disableViewPager() {
        viewPager.isUserInputEnabled = false
    }

    fun enableViewPager() {
        viewPager.isUserInputEnabled = true
    }

    /**
     * False when the EventApp or its onboarding section gave no strict_mode value.
     */
    val isStrictMode: Boolean
        get() = strictMode ?: false

    /**
     * Reads the stored timestamp, not legalAccepted, so it turns true only after
     * saveLegalTimestamp has run.
     */
    var isLegalAccepted: Boolean
        get() = getStoredLegalTimestamp(this) != -1L
        set(accepted) {
            this.legalAccepted = accepted
        }

}
