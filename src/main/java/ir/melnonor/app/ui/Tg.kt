/*
 * Fixed colors, with two helpers choosing a surface shade from the palette's dark flag.
 */
package ir.melnonor.app.ui

import androidx.compose.ui.graphics.Color
import ir.melnonor.app.ui.theme.Palette

object Tg {
  /**
   * Light palettes get a pale grey here and plain white from surface2.
   */
  fun surface(p: Palette) = if (p.dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7)
  fun surface2(p: Palette) = if (p.dark) Color(0xFF232325) else Color(0xFFFFFFFF)
  val purple = Color(0xFF8774E1)
  val green = Color(0xFF4DCD5E)
  val chip = Color(0xFF2A2A2C)
  val cardDark = Color(0xFF1C1C1E)
  val cardDark2 = Color(0xFF232325)
  val red = Color(0xFFFF453A)
  val blue = Color(0xFF3390EC)
  val ring = listOf(blue, Color(0xFF7C6CFF), Color(0xFF22D3EE), blue)
}
