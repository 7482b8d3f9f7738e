/*
 * Pairs an integer key and a label with an integer res value.
 */
package ir.melnonor.app.ui

data class Wallpaper(val key: Int, val label: String, val res: Int)
