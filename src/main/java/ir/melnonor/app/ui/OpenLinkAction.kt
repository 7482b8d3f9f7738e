/*
 * Opens a URL string in whatever app handles an ACTION_VIEW intent.
 */
package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope

internal class OpenLinkAction(private val scope: LazyItemScope, private val ctx: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        // Exceptions, such as no app handling the link, are silently dropped.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
