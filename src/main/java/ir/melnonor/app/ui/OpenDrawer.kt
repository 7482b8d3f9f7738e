/*
 * Opens the given navigation drawer, suspending until its open animation ends.
 */
package ir.melnonor.app.ui

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawer: DrawerState) = drawer.open()
