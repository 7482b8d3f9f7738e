/*
 * Fixed tick colors: one blue, two gold shades and three premium hues.
 */
package ir.melnonor.app.ui

import androidx.compose.ui.graphics.Color

object TickColors {
  val blue = Color(0xFF3E9EFF)
  val gold = Color(0xFFE9B23C)
  val goldDeep = Color(0xFFC98A12)
  val premiumA = Color(0xFF6D5BFF)
  val premiumB = Color(0xFF9B6BFF)
  val premiumC = Color(0xFF33C2FF)
}
