package at.fenvaria.eventbert.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager

/**
 * TopBar in the navigation bar colours of the synced styling; black on colorPrimary without one.
 */
@Composable
fun StyledTopBar(title: String, onBackPressed: (() -> Unit)?) {
    TopBar(
        title = title,
        titleColor = HexToJetpackColor.getColor(SyncManager.styling?.navBarTitleColor) ?: Color.Black,
        backgroundColor = HexToJetpackColor.getColor(SyncManager.styling?.navBarBackgroundColor)
            ?: colorResource(R.color.colorPrimary),
        onBackPressed = onBackPressed
    )
}
