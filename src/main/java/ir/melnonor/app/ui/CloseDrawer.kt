/*
 * Closes the given navigation drawer, suspending until its close animation ends.
 */
package ir.melnonor.app.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawer: DrawerState) = drawer.close()
