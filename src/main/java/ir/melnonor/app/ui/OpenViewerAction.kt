/*
 * Opens the viewer by writing the URL and the optional filename into the two held states.
 */
package ir.melnonor.app.ui

import androidx.compose.runtime.MutableState

internal class OpenViewerAction(
    private val viewerUrl: MutableState<String?>, private val viewerName: MutableState<String?>,
) : (String, String?) -> Unit {
    override fun invoke(url: String, filename: String?) {
        viewerUrl.value = url; viewerName.value = filename
    }
}
