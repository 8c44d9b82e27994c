/*
 * Shows the favorites list as a Compose screen inside a fragment. newInstance stores a title and a
 * back-button flag in the arguments Bundle, and onCreate reads them back and gets the view model.
 * onCreateView returns a ComposeView that renders FavoritesWrapper, and onViewCreated then asks
 * the view model to refresh the favorites. The wrapper puts a top bar over FavoriteListComposable;
 * a click opens a ContentFragment through MainActivity, and a delete is passed to the view model.
 */
package at.fenvaria.eventbert.ui.agenda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.compose.HexToJetpackColor
import at.fenvaria.eventbert.ui.compose.TopBar

class FavoritesFragmentCompose : Fragment() {
    val TAG = javaClass.simpleName
    lateinit var title : String
    lateinit var viewModel : FavoriteFragmentComposeViewModel
    private var backEnabled : Boolean = true
    companion object {
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        /**
         * A null fragmentBack is stored as true, so the back button is shown unless the caller
         * passes false; a null title is stored as is.
         */
        fun newInstance(
            title: String?,
            fragmentBack: Boolean?
        ) =
            FavoritesFragmentCompose().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: true)
                }
            }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Bundle.getString with a default returns "" both for a missing key and for a stored null,
        // so either case, like an explicit "", ends in the default title resource.
        title = arguments?.getString(TITLE, "") ?: ""
        if(title.isEmpty())
        {
            title = getString(R.string.favorite_default_title)
        }
        backEnabled = arguments?.getBoolean(FRAGMENT_BACK, true) ?: true
        // The provider is scoped to this fragment, so the view model outlives configuration
        // changes and is shared with FavoritesWrapper.
        viewModel = ViewModelProvider(this).get(FavoriteFragmentComposeViewModel::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // then create a ComposeView, set the Composable function and return the ComposeView
        val view = ComposeView(requireContext())
        view.setContent {
            // The flag is read again from arguments here rather than from the backEnabled field;
            // both fall back to true.
            FavoritesWrapper(backEnabled = arguments?.getBoolean(
                FRAGMENT_BACK, true) ?: true)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The refresh runs each time a view is created for this fragment, not only when the
        // fragment itself is created.
        viewModel.updateFavorites()
        super.onViewCreated(view, savedInstanceState)
    }

    @Composable fun FavoritesWrapper(backEnabled : Boolean) {
        val defaultTitle = getString(R.string.favorite_default_title)

        // A stored null title reaches the top bar as null, and FavoriteTopBar then replaces it
        // with the same default string.
        val title = arguments?.getString(TITLE, defaultTitle)
        Scaffold(
            modifier = Modifier,
            topBar = { FavoriteTopBar(title, backEnabled) },
            content = {
                Column(
                    modifier = Modifier.fillMaxSize()) {
                    FavoriteListComposable(viewModel = viewModel,
                        onFavoriteClick = {
                                             (activity as MainActivity).addChildFragment(
                                                 ContentFragment.newInstance(
                                                     title = it.agendaItemHeader?.name,
                                                     content = it.content?.contentUrl,
                                                     null,
                                                     true,
                                                     false
                                                 )
                                             )
                        }, onDeleteAction = {fav -> viewModel.deleteFavorite(fav, requireContext())}, modifier = Modifier)
                }
            }
        )
    }



    @Composable fun FavoriteTopBar(title : String?, backEnabled: Boolean) {

        // The !! calls below need HexToJetpackColor.getColor to return a non-null color for both
        // styling values whenever styling is set.
        val colorTitel: Color?
        val colorBackground: Color?
        if (SyncManager.styling != null) {
            colorTitel = HexToJetpackColor.getColor(SyncManager.styling?.navBarTitleColor)
            colorBackground =
                HexToJetpackColor.getColor(SyncManager.styling?.navBarBackgroundColor)
        } else {
            // Without server styling the bar falls back to black text on the app's primary color.
            colorTitel =  Color(android.graphics.Color.BLACK)
            colorBackground =  colorResource(R.color.colorPrimary)
        }

        if(backEnabled) {
            // Back is delegated to the activity, so it follows the activity's normal back-stack
            // handling.
            TopBar(title = title  ?: stringResource(R.string.favorite_default_title), titleColor = colorTitel!!, backgroundColor = colorBackground!!, onBackPressed = { requireActivity().onBackPressed() })
        }
        else {
            // A null onBackPressed leaves the bar without back navigation.
            TopBar(title = title ?: stringResource(R.string.favorite_default_title), titleColor = colorTitel!!, backgroundColor = colorBackground!!, onBackPressed = null)
        }
    }
}
