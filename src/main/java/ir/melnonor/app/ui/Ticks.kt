/*
 * Draws identity ticks, a plan star and premium markers for Compose screens, all tinted from the
 * shared TickColors palette. NameWithTicks is the main entry: it lays out a name and adds
 * TickBadge icons for the blue and gold flags, then a star for the "pro" and "ultra" plans. Each
 * icon's size comes from the caller's font size. PremiumChip and GlowIconTile are standalone
 * decorations that pair gradients with coloured shadows for a glow.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** نشان‌های رسمی تأیید هویت + ستاره Pro/Ultra */

@Composable
fun TickBadge(kind: TickKind, size: Dp = 15.dp) {
    // Every kind other than TickKind.Blue gets the gold tint and the business description, not
    // only TickKind.Gold.
    val color = if (kind == TickKind.Blue) TickColors.blue else TickColors.gold
    Icon(
        Icons.Filled.Verified,
        contentDescription = if (kind == TickKind.Blue) "تأیید شده" else "کسب‌وکار تأیید شده",
        tint = color,
        modifier = Modifier.size(size)
            .shadow(elevation = 6.dp, CircleShape, ambientColor = color, spotColor = color),
    )
}

/**
 * نام + تیک + ستارهٔ Pro/Ultra در یک ردیف.
 * showStar=false → ستارهٔ Pro/Ultra نمایش داده نمی‌شود
 */
@Composable
fun NameWithTicks(
    name: String?,
    blue: Boolean = false,
    gold: Boolean = false,
    plan: String? = null,
    fontSize: androidx.compose.ui.unit.TextUnit = 16.sp,
    color: Color,
    weight: FontWeight = FontWeight.SemiBold,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    showStar: Boolean = true,
) {
    // Icon sizes take the numeric font size as dp, so the default 16.sp gives a 15.2.dp tick and a
    // 14.4.dp star.
    val tickSize = (fontSize.value * 0.95f).dp
    val starSize = (fontSize.value * 0.9f).dp
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // A null name shows as empty text. weight(1f, fill = false) lets a long name shrink and
        // ellipsize so the badges after it stay visible, while a short name keeps its natural
        // width.
        Text(name ?: "", color = color, fontSize = fontSize, fontWeight = weight, maxLines = maxLines,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (blue) { Spacer(Modifier.width(4.dp)); TickBadge(TickKind.Blue, tickSize) }
        if (gold) { Spacer(Modifier.width(3.dp)); TickBadge(TickKind.Gold, tickSize) }
        // The plan match is exact and case-sensitive, so null or any other string shows no star.
        if (showStar && (plan == "pro" || plan == "ultra")) {
            Spacer(Modifier.width(3.dp))
            Icon(Icons.Filled.Star, "Pro / Ultra", tint = TickColors.gold,
                modifier = Modifier.size(starSize)
                    .shadow(5.dp, CircleShape, ambientColor = TickColors.gold))
        }
    }
}

/** بج Premium تکی */
@Composable
fun PremiumChip(compact: Boolean = false) {
    // Padding comes last in the chain, so the gradient and shadow cover the whole chip, padding
    // included.
    Row(
        Modifier
            .background(
                Brush.horizontalGradient(listOf(TickColors.premiumA, TickColors.premiumB, TickColors.premiumC)),
                RoundedCornerShape(9.dp),
            )
            .shadow(8.dp, RoundedCornerShape(9.dp),
                ambientColor = TickColors.premiumB, spotColor = TickColors.premiumC,
            )
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // compact shrinks the icon from 11.dp to 9.dp, the text from 10.5.sp to 9.sp and the
        // padding from 8/3.dp to 6/2.dp.
        Icon(Icons.Filled.Star, null, Modifier.size(if (compact) 9.dp else 11.dp), tint = Color.White)
        Spacer(Modifier.width(3.dp))
        Text("Premium", color = Color.White, fontSize = if (compact) 9.sp else 10.5.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 0.3.sp)
    }
}

/** کاشی آیکون گرادیان Glow */
@Composable
fun GlowIconTile(icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, size: Dp = 32.dp) {
    // The gradient fades from the full colour to 72% alpha, and the icon takes 52% of the tile, so
    // the default 32.dp tile holds a 16.64.dp icon.
    Box(
        Modifier.size(size)
            .shadow(10.dp, CircleShape, ambientColor = color, spotColor = color)
            .background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.72f))), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.52f), tint = Color.White) }
}
