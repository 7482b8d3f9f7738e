/*
 * One navigation entry; its badge count defaults to 0.
 */
package ir.melnonor.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val badge: Int = 0,
)
