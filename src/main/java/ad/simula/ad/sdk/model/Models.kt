package ad.simula.ad.sdk.model

/** One game of the menu's catalog; the grid shows gifCover when it has one, else iconUrl. */
data class GameData(
    val id: String,
    val name: String,
    val iconUrl: String,
    val gifCover: String? = null
)

/** A chat message of the character's conversation, handed to the game. */
data class Message(
    val role: String,
    val content: String
)

/**
 * Look of the menu, the game and the ad. Null means the built-in default. Colours are CSS colours
 * (ColorUtil), fonts CSS font-family lists (FontUtil), playableHeight a string or a number as
 * parseDimension takes it.
 */
data class MiniGameTheme(
    val titleFont: String? = null,
    val secondaryFont: String? = null,
    val titleFontColor: String? = null,
    val secondaryFontColor: String? = null,
    val borderColor: String? = null,
    val backgroundColor: String? = null,
    val playableBorderColor: String? = null,
    val playableHeight: Any? = null
)

/** What SimulaProvider hands to its content. */
data class SimulaContextValue(
    val apiKey: String
)

/** The catalog: the menu's games and the id of this menu, used to track clicks. */
data class CatalogResponse(
    val menuId: String,
    val games: List<GameData>
)

/** One play of a game: the page to load and the id of the ad to show after it, if any. */
data class MiniGamePlay(
    val url: String,
    val adId: String?
)
