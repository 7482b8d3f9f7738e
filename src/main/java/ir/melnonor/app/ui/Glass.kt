/*
 * Holds a table of bundled wallpapers looked up by list position, helpers that turn a stored index
 * into a painter or a display label, and a Modifier that draws a frosted rounded panel. The
 * panel's two gradient stops are computed by compositing translucent white over the palette's bg3
 * color with source-over blending, so each stop is one flat color. An index that is out of range
 * gets no painter and the default label.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.melnonor.app.R
import ir.melnonor.app.ui.theme.Palette

// Bundled layer wallpapers. `res` is the drawable resource (0 = default/none).
val WALLPAPERS: List<Wallpaper> = listOf(
    Wallpaper(0, "پیش‌فرض", 0),
    Wallpaper(1, "شفق", R.drawable.wp_01),
    Wallpaper(2, "نیمه‌شب", R.drawable.wp_02),
    Wallpaper(3, "بنفش", R.drawable.wp_03),
    Wallpaper(4, "جنگل", R.drawable.wp_04),
    Wallpaper(5, "غروب", R.drawable.wp_05),
    Wallpaper(6, "اقیانوس", R.drawable.wp_06),
    Wallpaper(7, "رز", R.drawable.wp_07),
    Wallpaper(8, "شنی", R.drawable.wp_08),
    Wallpaper(9, "آسمان", R.drawable.wp_09),
    Wallpaper(10, "مشکی محض", R.drawable.wp_10),
    Wallpaper(11, "گرافیت", R.drawable.wp_11),
    Wallpaper(12, "اخگر", R.drawable.wp_12),
    Wallpaper(13, "نعنا", R.drawable.wp_13),
    Wallpaper(14, "آلو", R.drawable.wp_14),
    Wallpaper(15, "فولاد", R.drawable.wp_15),
    Wallpaper(16, "کاکائو", R.drawable.wp_16),
    Wallpaper(17, "یخ", R.drawable.wp_17),
    Wallpaper(18, "گداز", R.drawable.wp_18),
    Wallpaper(19, "یشم", R.drawable.wp_19),
    Wallpaper(20, "شفق‌گاه", R.drawable.wp_20),
    Wallpaper(21, "مسی", R.drawable.wp_21),
    Wallpaper(22, "سحابی", R.drawable.wp_22),
    Wallpaper(23, "هاویه", R.drawable.wp_23),
    Wallpaper(24, "کاغذی", R.drawable.wp_24),
    Wallpaper(25, "نئون", R.drawable.wp_25),
    Wallpaper(26, "مرجانی", R.drawable.wp_26),
    Wallpaper(27, "سنگ‌لوح", R.drawable.wp_27),
    Wallpaper(28, "ثعلب", R.drawable.wp_28),
    Wallpaper(29, "خزه", R.drawable.wp_29),
    Wallpaper(30, "کهربا", R.drawable.wp_30),
    Wallpaper(31, "شبنم", R.drawable.wp_31),
    Wallpaper(32, "جوهر", R.drawable.wp_32)
)

/** Layer-wallpaper painter for [index], or null when default/none. */
@Composable
fun wallpaperPainter(index: Int): Painter? {
    // getOrNull works by list position, not by the first Wallpaper argument. The two agree only
    // because entries are listed 0 to 32 in order. A negative index or one above 32 returns null
    // instead of throwing.
    val wp = WALLPAPERS.getOrNull(index) ?: return null
    // Entry 0 stores 0, which is not a drawable id, so it has to be stopped before painterResource
    // is called.
    if (wp.res == 0) return null
    return painterResource(wp.res)
}

/** Solid fallback color behind a wallpaper. */
val WallpaperFallback: Color = Color(0xFF0E1621)

/**
 * An unknown index shows the same label as entry 0.
 */
fun wallpaperLabel(index: Int): String = WALLPAPERS.getOrNull(index)?.label ?: "پیش‌فرض"

/**
 * Glass surface: rounded clip + a frosted translucent gradient fill + a bright hairline border.
 */
@Composable
fun Modifier.glass(
    p: Palette,
    cornerRadius: Dp = 28.dp,
    bg3Alpha: Float = 0.72f
): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    // In dark mode with bg3Alpha 0.72, the result alpha is 0.10 + 0.72 × 0.90 = 0.748. Light mode
    // uses a much stronger white.
    val top = p.bg3.copy(alpha = bg3Alpha).over(Color.White.copy(alpha = if (p.dark) 0.10f else 0.65f))
    // In dark mode the result alpha is 0.03 + 0.72 × 0.97 ≈ 0.728, so the fill is lighter and more
    // opaque at the top.
    val bottom = p.bg3.copy(alpha = bg3Alpha).over(Color.White.copy(alpha = if (p.dark) 0.03f else 0.30f))
    // Clipping comes before the background so the rectangular gradient gets rounded corners. The
    // border is given the same shape.
    return this
        .clip(shape)
        .background(Brush.verticalGradient(listOf(top, bottom)))
        .border(1.dp, Color.White.copy(alpha = if (p.dark) 0.12f else 0.55f), shape)
}

/** Source-over compositing of [top] over [this]. */
private fun Color.over(top: Color): Color {
    // Uses standard source-over alpha, where top coverage plus the remaining coverage of the base
    // gives the result alpha.
    val a = top.alpha + alpha * (1f - top.alpha)
    // This avoids dividing by zero when both colors are fully transparent.
    if (a == 0f) return Color.Transparent
    // Straight (non-premultiplied) channels are weighted by their alphas and then divided by a to
    // un-premultiply. Green and blue follow the same rule.
    val r = (top.red * top.alpha + red * alpha * (1f - top.alpha)) / a
    val g = (top.green * top.alpha + green * alpha * (1f - top.alpha)) / a
    val b = (top.blue * top.alpha + blue * alpha * (1f - top.alpha)) / a
    return Color(r, g, b, a)
}
