/*
 * Wraps prepareImage for one context and uri as a suspend function that returns a possibly null
 * result.
 */
package ir.melnonor.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class PreparedImageTask(
    private val ctx: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> PreparedImage? {
    override suspend fun invoke(scope: CoroutineScope): PreparedImage? = prepareImage(ctx, uri)
}
