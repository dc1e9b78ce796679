/*
 * Draws the game menu from state held by its caller: the character's avatar or initials, then a
 * spinner, an error line or a grid of game tiles, chosen by the catalogLoading and catalogError
 * flags. The only state this code sets directly is imageError, when the avatar fails to load; a
 * tile tap passes the game and the other state holders to handleGameSelect. isMobile puts the menu
 * at the bottom at full width, otherwise it is centred at 60% of the screen width, and
 * screenWidthDp also sets the grid's column count.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.model.GameData
import ad.simula.ad.sdk.model.MiniGameTheme
import ad.simula.ad.sdk.model.SimulaContextValue
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.LocalImageLoader
import kotlinx.coroutines.CoroutineScope

/**
 * The menu: the character, then a spinner, an error line or the grid of games. On a phone it is a
 * sheet at the bottom of the screen, on a wider screen a card in the middle.
 */
@Composable
internal fun MiniGameMenuDialog(
    onClose: () -> Unit,
    isMobile: Boolean,
    backgroundColor: Color,
    screenWidthDp: Int,
    secondaryFontColor: Color,
    charImage: String,
    charName: String,
    titleFontColor: Color,
    titleFont: FontFamily,
    imageError: MutableState<Boolean>,
    catalogError: MutableState<Boolean>,
    catalogLoading: MutableState<Boolean>,
    charID: String,
    theme: MiniGameTheme,
    scope: CoroutineScope,
    simulaContext: SimulaContextValue,
    secondaryFont: FontFamily,
    games: MutableState<List<GameData>>,
    menuId: MutableState<String?>,
    selectedGameId: MutableState<String?>,
    adFetched: MutableState<Boolean>,
    currentAdId: MutableState<String?>,
    borderColor: Color,
    maxGamesToShow: Int
) {
    FullscreenDialogWindowConfig()
    // One loader from the composition serves both the avatar and every game cover.
    val imageLoader = LocalImageLoader.current
    // Shared by clip and border so the 1 dp outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000)),
        contentAlignment = if (isMobile) Alignment.BottomCenter else Alignment.Center
    ) {
        // Example: a 1000 dp wide screen gives a 600 dp card. The card is clipped, filled and
        // bordered before verticalScroll, so the frame stays still while the content scrolls, and
        // the padding sits inside the scrolling area.
        Column(
            modifier = Modifier
                .then(if (isMobile) Modifier.fillMaxWidth() else Modifier.width((screenWidthDp * 0.6f).dp))
                .clip(shape)
                .background(backgroundColor)
                .border(1.dp, borderColor, shape)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(borderColor),
                    contentAlignment = Alignment.Center
                ) {
                    // Once the avatar fails to load, onError sets this and the initials replace
                    // the image; nothing here sets it back.
                    if (imageError.value) {
                        Text(getInitials(charName), color = titleFontColor, fontFamily = titleFont, fontWeight = FontWeight.Bold)
                    } else {
                        AsyncImage(
                            model = charImage,
                            contentDescription = charName,
                            imageLoader = imageLoader,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            onError = { imageError.value = true }
                        )
                    }
                }
                // Weight 1 lets the name take the leftover width, pushing the close button to the
                // row's end.
                Text(
                    charName,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    color = titleFontColor,
                    fontFamily = titleFont,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                CloseButton(onClose)
            }

            when {
                // Loading is checked first, so the spinner shows even if the error flag is also
                // set; the grid shows only when neither is.
                catalogLoading.value -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = titleFontColor)
                }
                catalogError.value -> Text(
                    "Couldn't load the games. Please try again later.",
                    color = secondaryFontColor,
                    fontFamily = secondaryFont,
                    fontSize = 14.sp
                )
                else -> {
                    // A 360 dp phone gets 2 columns, a 412 dp phone 3, and any non-mobile screen
                    // 4.
                    val columns = if (isMobile) (if (screenWidthDp < 400) 2 else 3) else 4
                    // The list is capped first, then split into rows: 7 games with maxGamesToShow
                    // 6 and 4 columns give a row of 4 and a row of 2; take throws for a negative
                    // cap.
                    games.value.take(maxGamesToShow).chunked(columns).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            row.forEach { game ->
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(12.dp))
                                        .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                                        .clickable {
                                            // The tile hands its id and name, along with the
                                            // menu's state holders and the given scope, to
                                            // handleGameSelect.
                                            handleGameSelect(scope, menuId, simulaContext, selectedGameId, adFetched, currentAdId, game.id, game.name)
                                        }
                                        .padding(8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The square tile shows borderColor behind the image while the
                                    // image is empty.
                                    AsyncImage(
                                        model = game.gifCover ?: game.iconUrl,
                                        contentDescription = null,
                                        imageLoader = imageLoader,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(1f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(borderColor),
                                        contentScale = ContentScale.Crop
                                    )
                                    // Long names are cut to one line with an ellipsis so a name
                                    // never wraps.
                                    Text(
                                        game.name,
                                        modifier = Modifier.padding(top = 6.dp),
                                        color = secondaryFontColor,
                                        fontFamily = secondaryFont,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                            // A short last row is padded with weighted spacers, so in the example
                            // above the two tiles keep the width of the tiles in full rows.
                            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}
