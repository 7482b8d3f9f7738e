/*
 * Defines the app's colour palettes, a Vazirmatn type scale and the RitengerTheme composable that
 * applies them. A Palette taken from PALETTES is passed to RitengerTheme, which provides it
 * through LocalPalette. RitengerTheme also maps some of the palette's fields onto a Material 3
 * colour scheme, so content can read colours either way. The palette's dark flag decides whether
 * the light or the dark Material baseline fills the colour roles that the mapping leaves out.
 */
package ir.melnonor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.melnonor.app.R

// ─── Palettes ───────────────────────────────────────────────

// رنگ کاملاً مات از مقدار 0xRRGGBB
private fun rgb(hex: Long): Color = Color(hex or 0xFF000000L)

/**
 * Fallback palette, shared by the "dark" entry and by LocalPalette's default so both refer to the
 * same instance. Colours passed through rgb become fully opaque because 0xFF is OR-ed into the top
 * byte, e.g. 0x3390EC becomes 0xFF3390EC. Values built with Color(...) directly keep the alpha
 * byte written in them, such as 0x14 here, so they stay translucent.
 */
private val DARK_DEFAULT = Palette(
    "dark", true,
    rgb(0x3390EC), rgb(0x2B82D9), Color(0x143390EC),
    rgb(0x0E1621), rgb(0x17212B), rgb(0x202B36), rgb(0x242F3D),
    rgb(0xFFFFFF), rgb(0x8195A8), rgb(0x647382),
    Color(0x14FFFFFF), Color(0x14FFFFFF),
    rgb(0x182533), rgb(0x2B5278), rgb(0xFFFFFF), rgb(0x7FC4FF),
)

/**
 * Lookup of palettes by string key, where each key equals the first argument of its Palette.
 * Arguments are positional, so their order must match the Palette constructor exactly. Only light,
 * sand and sky pass false as the boolean second argument. A key missing from the map makes get
 * return null, so a caller needs its own fallback.
 */
val PALETTES: Map<String, Palette> = mapOf(
    "dark" to DARK_DEFAULT,
    "light" to Palette(
        "light", false,
        rgb(0x3390EC), rgb(0x2B82D9), Color(0x1A3390EC),
        rgb(0xDFE7EC), rgb(0xFFFFFF), rgb(0xFFFFFF), rgb(0xF1F1F1),
        rgb(0x0F1419), rgb(0x707579), rgb(0xA2ACB4),
        Color(0x13000000), Color(0x13000000),
        rgb(0xFFFFFF), rgb(0xEEFFDE), rgb(0x0F1419), rgb(0x4FAE4E),
    ),
    "amoled" to Palette(
        "amoled", true,
        rgb(0x3EA6FF), rgb(0x2F8FE0), Color(0x243EA6FF),
        rgb(0x000000), rgb(0x000000), rgb(0x0A0A0A), rgb(0x111111),
        rgb(0xF5F7FA), rgb(0x8B98A5), rgb(0x5C6A76),
        Color(0x14FFFFFF), Color(0x14FFFFFF),
        rgb(0x101418), rgb(0x1F4A6E), rgb(0xFFFFFF), rgb(0x7FC4FF),
    ),
    "midnight" to Palette(
        "midnight", true,
        rgb(0x6C8CFF), rgb(0x5A79E6), Color(0x296C8CFF),
        rgb(0x070B16), rgb(0x0B1020), rgb(0x141A2E), rgb(0x1A2138),
        rgb(0xEEF2FF), rgb(0x8B95B5), rgb(0x5F6A8A),
        Color(0x12FFFFFF), Color(0x12FFFFFF),
        rgb(0x151C33), rgb(0x2B3A72), rgb(0xFFFFFF), rgb(0xA8BCFF),
    ),
    "ocean" to Palette(
        "ocean", true,
        rgb(0x22C1C3), rgb(0x1AA8AA), Color(0x2922C1C3),
        rgb(0x061A21), rgb(0x08222B), rgb(0x0D2F3A), rgb(0x123A47),
        rgb(0xEAFCFF), rgb(0x7FA6AD), rgb(0x5B7F86),
        Color(0x12FFFFFF), Color(0x12FFFFFF),
        rgb(0x0E2C36), rgb(0x0F5B63), rgb(0xFFFFFF), rgb(0x7FE7E8),
    ),
    "forest" to Palette(
        "forest", true,
        rgb(0x4FD18B), rgb(0x3FBB78), Color(0x294FD18B),
        rgb(0x0B1610), rgb(0x0F1D16), rgb(0x16291F), rgb(0x1C3528),
        rgb(0xEEFAF2), rgb(0x87A896), rgb(0x5D7D6C),
        Color(0x12FFFFFF), Color(0x12FFFFFF),
        rgb(0x13251C), rgb(0x1F5C3A), rgb(0xFFFFFF), rgb(0x8EF0B6),
    ),
    "sunset" to Palette(
        "sunset", true,
        rgb(0xFF8A4C), rgb(0xE9773C), Color(0x29FF8A4C),
        rgb(0x170F0B), rgb(0x1F1410), rgb(0x2B1C16), rgb(0x38241B),
        rgb(0xFFF3EC), rgb(0xB09183), rgb(0x7F665B),
        Color(0x12FFFFFF), Color(0x12FFFFFF),
        rgb(0x2A1A14), rgb(0x6B3A22), rgb(0xFFFFFF), rgb(0xFFC39B),
    ),
    "violet" to Palette(
        "violet", true,
        rgb(0xA78BFA), rgb(0x9375F0), Color(0x29A78BFA),
        rgb(0x100B1B), rgb(0x150F24), rgb(0x1F1733), rgb(0x2A1F45),
        rgb(0xF5F0FF), rgb(0x9A8FBB), rgb(0x6D6389),
        Color(0x12FFFFFF), Color(0x12FFFFFF),
        rgb(0x1B1430), rgb(0x4B3A8A), rgb(0xFFFFFF), rgb(0xD3C4FF),
    ),
    "rose" to Palette(
        "rose", true,
        rgb(0xFF6F91), rgb(0xEC5C7E), Color(0x29FF6F91),
        rgb(0x170B10), rgb(0x1F1016), rgb(0x2B1720), rgb(0x38202B),
        rgb(0xFFF0F4), rgb(0xB58A97), rgb(0x83606B),
        Color(0x12FFFFFF), Color(0x12FFFFFF),
        rgb(0x2A1620), rgb(0x6B2A45), rgb(0xFFFFFF), rgb(0xFFB3C6),
    ),
    "sand" to Palette(
        "sand", false,
        rgb(0xC98A3C), rgb(0xB57A31), Color(0x1FC98A3C),
        rgb(0xEFE6D8), rgb(0xFBF7F0), rgb(0xFFFFFF), rgb(0xF0E8DA),
        rgb(0x2B241C), rgb(0x7A6F60), rgb(0xA89B88),
        Color(0x172B241C), Color(0x172B241C),
        rgb(0xFFFFFF), rgb(0xF3E6CF), rgb(0x2B241C), rgb(0x4FAE4E),
    ),
    "sky" to Palette(
        "sky", false,
        rgb(0x2F8FE0), rgb(0x267CC4), Color(0x1A2F8FE0),
        rgb(0xDCEAF7), rgb(0xF7FBFF), rgb(0xFFFFFF), rgb(0xEAF3FB),
        rgb(0x12202C), rgb(0x6B7F90), rgb(0x9FB2C2),
        Color(0x1412202C), Color(0x1412202C),
        rgb(0xFFFFFF), rgb(0xE2F2FF), rgb(0x12202C), rgb(0x4FAE4E),
    ),
)

/**
 * Static local: reading it outside any provider returns DARK_DEFAULT. Providing a new value
 * recomposes the whole provided subtree rather than only its readers.
 */
val LocalPalette: ProvidableCompositionLocal<Palette> =
    staticCompositionLocalOf { DARK_DEFAULT }

/**
 * Four faces of one family; a requested weight with no exact face, such as 450, is matched to one
 * of these declared faces.
 */
private val Vazir = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/**
 * Only these eight roles use Vazir; every other Typography role keeps Material's default style.
 * bodySmall and labelSmall set no weight, so they take the default one.
 */
private val AppTypography = Typography(
    headlineSmall = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(700), fontSize = 20.sp),
    titleLarge = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(700), fontSize = 17.sp),
    titleMedium = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(600), fontSize = 15.sp),
    bodyLarge = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(450), fontSize = 15.sp),
    bodyMedium = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(400), fontSize = 14.sp),
    bodySmall = TextStyle(fontFamily = Vazir, fontSize = 12.sp),
    labelMedium = TextStyle(fontFamily = Vazir, fontWeight = FontWeight(500), fontSize = 12.sp),
    labelSmall = TextStyle(fontFamily = Vazir, fontSize = 11.sp),
)

/** تم اصلی؛ رنگ‌ها از Palette فعال می‌آیند و توسط MaterialTheme هم تزریق می‌شوند. */
@Composable
fun RitengerTheme(palette: Palette, content: @Composable () -> Unit) {
    // The palette is provided before MaterialTheme is entered, so content sees both LocalPalette
    // and the derived scheme. Through LocalPalette it can reach palette fields that the scheme
    // does not carry.
    CompositionLocalProvider(LocalPalette provides palette) {
        // Both branches use the same field mapping; the flag only picks which Material baseline
        // supplies the unlisted roles, such as secondary and tertiary.
        val scheme = if (palette.dark) {
            // background and surface both take bg1, while surfaceVariant and both container roles
            // take bg3; onPrimary stays white whatever the accent.
            darkColorScheme(
                primary = palette.accent,
                onPrimary = Color.White,
                background = palette.bg1,
                onBackground = palette.text,
                surface = palette.bg1,
                onSurface = palette.text,
                surfaceVariant = palette.bg3,
                onSurfaceVariant = palette.muted,
                error = palette.danger,
                outlineVariant = palette.divider,
                surfaceContainer = palette.bg3,
                surfaceContainerHigh = palette.bg3,
            )
        } else {
            // Mirrors the dark mapping line for line, so a change to one list must be copied to
            // the other.
            lightColorScheme(
                primary = palette.accent,
                onPrimary = Color.White,
                background = palette.bg1,
                onBackground = palette.text,
                surface = palette.bg1,
                onSurface = palette.text,
                surfaceVariant = palette.bg3,
                onSurfaceVariant = palette.muted,
                error = palette.danger,
                outlineVariant = palette.divider,
                surfaceContainer = palette.bg3,
                surfaceContainerHigh = palette.bg3,
            )
        }
        // Content runs inside MaterialTheme, so Material components pick up this scheme and
        // AppTypography.
        MaterialTheme(colorScheme = scheme, typography = AppTypography, content = content)
    }
}
