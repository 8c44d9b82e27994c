/*
 * Lets the user pick one language of an event and hands that pick back to the caller. onCreate
 * decodes the languages from the JSON extra and shows their titles in a ListView. It keeps the
 * decoded list, so a tapped row's position indexes the same language object. The tap stores that
 * language through PreferenceHelper, sets the result and finishes. Nothing is kept between
 * launches.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Lists the languages of an event (extra EVENT_CODE_LANGUAGES, JSON). A pick stores its language
 * as the chosen one and returns RESULT_OK with that language's own event code under
 * CHOSEN_LANGUAGE. The back arrow shows only with BACK_BUTTON true.
 */
class EventLanguageChooserActivity : AppCompatActivity() {

    companion object {
        const val BACK_BUTTON = "back_button"
        const val EVENT_CODE_LANGUAGES = "event_code_languages"
        const val CHOSEN_LANGUAGE = "chosen_language"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_language_chooser)

        // The TypeToken makes Gson build Language objects rather than maps. A missing extra, or
        // the JSON text null, gives null here, which becomes an empty list, so the screen then
        // shows no rows.
        val languages: List<EventCode.Language> = Gson().fromJson(
            intent.getStringExtra(EVENT_CODE_LANGUAGES),
            object : TypeToken<List<EventCode.Language>>() {}.type
        ) ?: listOf()

        val toolbar: Toolbar = findViewById(R.id.eventLanguageChooserToolbar)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.event_chooser_language_dialog_title)
        // Without this flag the toolbar has no navigation icon. Leaving then goes only through
        // system back, which finishes with the default RESULT_CANCELED, as the arrow's finish()
        // does too.
        if (intent.getBooleanExtra(BACK_BUTTON, false)) {
            toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener {
                finish()
            }
        }

        val listView: ListView = findViewById(R.id.eventLanguageListView)
        // The titles are mapped in the same order as languages, so the click position below points
        // at the matching entry.
        listView.adapter = ArrayAdapter(this, R.layout.layout_custom_list_dialog_cell, languages.map { it.langTitle })
        listView.setOnItemClickListener { _, _, position, _ ->
            val language = languages[position]
            PreferenceHelper.setChosenLanguage(language.language, this)
            // setResult has to run before finish() for the caller to receive the code.
            setResult(Activity.RESULT_OK, Intent().putExtra(CHOSEN_LANGUAGE, language.eventCode))
            finish()
        }
    }
}
