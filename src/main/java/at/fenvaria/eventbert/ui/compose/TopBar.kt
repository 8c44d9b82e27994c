/*
 * Wraps the Material TopAppBar so callers pass only a title, two colors, optional actions and an
 * optional back handler, while DefaultTopBar renders it with fixed sample values and the app's
 * primary color.
 */
package at.fenvaria.eventbert.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import at.fenvaria.eventbert.R

@Composable
fun TopBar(
    modifier: Modifier = Modifier,
    title: String,
    titleColor: Color,
    backgroundColor: Color,
    actions: @Composable RowScope.() -> Unit = {},
    onBackPressed: (() -> Unit)? = null,
) {
    TopAppBar(
        title = { Text(text = title, color = titleColor) },
        modifier = modifier,
        navigationIcon = if (onBackPressed != null) {
            { BackButton { onBackPressed() } }
        } else null,
        actions = actions,
        backgroundColor = backgroundColor,
        contentColor = titleColor
    )
}

@Composable
fun DefaultTopBar() {
    TopBar(
        title = "Test",
        titleColor = Color.Black,
        backgroundColor = colorResource(id = R.color.colorPrimary)
    )
}
