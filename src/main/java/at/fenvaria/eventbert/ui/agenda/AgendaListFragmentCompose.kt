/*
 * Hosts a Compose agenda list inside a classic Fragment, taking its title and back flag from the
 * arguments Bundle that newInstance builds. The view model is obtained in onCreate and asked to
 * refresh in onViewCreated. Its agenda and favourite flows are collected as Compose state and
 * passed to AgendaListComposable. Saving and restoring instance state, and the stop event, are
 * forwarded to the view model. The list receives openAgendaItem as a callback, which pushes either
 * one content page or a content list onto MainActivity.
 */
package at.fenvaria.eventbert.ui.agenda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.util.content.ContentObjectUtil

class AgendaListFragmentCompose : Fragment() {

    companion object {
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"

        /**
         * A null fragmentBack is stored as true, so the back flag is always present in the Bundle.
         */
        fun newInstance(title: String, fragmentBack: Boolean?): AgendaListFragmentCompose {
            return AgendaListFragmentCompose().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: true)
                }
            }
        }
    }

    lateinit var title: String
    /**
     * Both lateinit fields are set in onCreate, and reading them before that throws.
     */
    lateinit var viewModel: AgendaListFragmentComposeViewModel

    private var backEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing arguments, a missing title or an empty title all fall back to the agenda_title
        // string resource.
        title = arguments?.getString(TITLE, "") ?: ""
        if (title.isEmpty()) title = getString(R.string.agenda_title)

        backEnabled = arguments?.getBoolean(FRAGMENT_BACK, true) ?: true

        // Scoped to this fragment, so the same view model instance survives configuration changes
        // of this fragment.
        viewModel = ViewModelProvider(this).get(AgendaListFragmentComposeViewModel::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // The back flag is read again from arguments, defaulting to true, instead of from
                // the backEnabled field.
                AgendaListWrapper(arguments?.getBoolean(FRAGMENT_BACK, true) ?: true)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every view creation, including a return from the back stack, after the Compose
        // content has been set.
        viewModel.updateAgenda()
        super.onViewCreated(view, savedInstanceState)
    }

    @Composable
    fun AgendaListWrapper(backEnabled: Boolean) {
        // Both lists start empty until their flows emit, so the first frame shows no items.
        val agendaItems by viewModel.agendaFlow.collectAsState(initial = emptyList())
        val favorites by viewModel.favoriteFlow.collectAsState(initial = emptyList())
        // remember keeps the sectionHeaders reference read at first composition, and later
        // recompositions reuse it without reading the view model again.
        val sectionHeaderPositions = remember { viewModel.sectionHeaders }

        Scaffold(modifier = Modifier) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AgendaListComposable(
                    viewModel,
                    agendaItems,
                    favorites,
                    sectionHeaderPositions,
                    this@AgendaListFragmentCompose::openAgendaItem,
                    Modifier
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after the superclass has written its own state into the same Bundle.
        viewModel.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // savedInstanceState is null on a first creation and is passed to the view model as is.
        viewModel.onRestoreInstanceState(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        viewModel.onFragmentStopped()
    }

    internal fun openAgendaItem(agendaItem: AgendaItem) {
        // Items with null or empty content, or whose content the published-undeleted filter
        // removes entirely, open nothing.
        if (agendaItem.content.isNullOrEmpty()) return
        val undeletedContent = ContentObjectUtil.getPublishedUndeletedContent(agendaItem.content)
        if (undeletedContent.isEmpty()) return
        // A single content entry is opened directly, several are shown as a list
        if (agendaItem.content?.size == 1) {
            // The title joins type title and item name with " / ", so type "Talk" and name
            // "Keynote" give "Talk / Keynote". The list branch uses the same title.
            val url: String = agendaItem.content!![0].contentUrl
            // An empty URL opens nothing. Otherwise the cast to MainActivity throws if the
            // fragment is detached or hosted by another activity.
            if (url.isNotEmpty()) {
                (activity as MainActivity).addChildFragment(
                    ContentFragment.newInstance(
                        agendaItem.agendaItemHeader.type.title + " / " + agendaItem.agendaItemHeader.name,
                        url,
                        null,
                        true,
                        false
                    )
                )
            }

        } else
            (activity as MainActivity).addChildFragment(
                ContentListFragment.newInstance(
                    ArrayList(undeletedContent),
                    agendaItem,
                    agendaItem.agendaItemHeader.headerImg,
                    agendaItem.agendaItemHeader.type.title + " / " + agendaItem.agendaItemHeader.name,
                    ContentListFragment.Companion.ListType.AGENDA_LIST,
                    true,
                    false
                )
            )
    }
}
