/*
 * Shows the screen for an empty favorites list: a centred title, a divider, and a tutorial image
 * with a caption that switch every three seconds through three steps. One remembered index picks
 * both the image and the caption from two parallel lists. A coroutine tied to the composable
 * advances the index, and each change recomposes the image and caption.
 */
package at.fenvaria.eventbert.ui.agenda

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import at.fenvaria.eventbert.R
import kotlinx.coroutines.delay

@Composable
fun FavoriteEmptyStateComposable() {
    // Starts at 0 and survives recomposition, but goes back to 0 when the composable leaves
    // composition and returns.
    var tutorialStep by remember { mutableStateOf(0) }

    // Bildauswahl
    val tutorialImages = listOf(
        R.drawable.tutorial_fav_1,
        R.drawable.tutorial_fav_2,
        R.drawable.tutorial_fav_3
    )
    // Must stay as long as tutorialImages, because the step wraps by the image count but also
    // indexes this list.
    val tutorialTexts = listOf(
        R.string.favorite_tutorial_1,
        R.string.favorite_tutorial_2,
        R.string.favorite_tutorial_3
    )

    // Cycle through the tutorial steps every 3 seconds
    LaunchedEffect(Unit) {
        // The first step stays for 3 s before the first switch. LaunchedEffect(Unit) starts once
        // per entry into composition, and its coroutine is cancelled on leaving, which ends the
        // infinite loop.
        delay(3000)
        while (true) {
            // Wraps around with modulo: with three images the steps go 0, 1, 2, 0.
            tutorialStep = (tutorialStep + 1) % tutorialImages.size
            delay(3000)
        }
    }

    Column(
        modifier = Modifier
            .background(Color.White)
            .fillMaxSize()
            .padding(start = 20.dp, top = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            text = "No Favorites Found",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(5.dp))
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = Color.Gray,
            thickness = 1.dp
        )
        Spacer(Modifier.height(5.dp))

        // A null contentDescription makes accessibility services skip this image.
        Image(
            painter = painterResource(tutorialImages[tutorialStep]),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
        )
        Text(
            text = stringResource(tutorialTexts[tutorialStep]),
            modifier = Modifier.fillMaxWidth(),
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
    }
}
