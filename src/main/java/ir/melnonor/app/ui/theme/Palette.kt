/*
 * Bundles one theme's colors with a dark flag and a name; only ok and danger have defaults, and
 * ok's default equals Tg.green.
 */
package ir.melnonor.app.ui.theme

import androidx.compose.ui.graphics.Color

data class Palette(
  val name: String, val dark: Boolean,
  val accent: Color, val accentPress: Color, val accentSoft: Color,
  val bg0: Color, val bg1: Color, val bg3: Color,
  val field: Color, val text: Color, val muted: Color, val faint: Color,
  val divider: Color, val stroke: Color,
  val bubbleIn: Color, val bubbleOut: Color, val bubbleOutText: Color,
  val tick: Color,
  val ok: Color = Color(0xFF4DCD5E),
  val danger: Color = Color(0xFFE5534B)
)
