package ir.melnonor.app.ui

import androidx.compose.runtime.Composable

/** Translate a Persian (canonical UI source) string for the active UI language. */
@Composable
fun t(fa: String): String {
    // The value is discarded; the line exists only for the read.
    L.code  // reads the active language code
    return L.t(fa)
}
