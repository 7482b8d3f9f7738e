package ir.melnonor.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a picked image off the main thread, stores it as the pending avatar
 *  upload, and reports an error when the image couldn't be read. */
private suspend fun loadPickedAvatar(ctx: Context, uri: Uri,
    avatar: MutableState<PreparedImage?>, error: MutableState<String>) {
  // Only the decode runs on IO; the state writes below resume on the caller's context.
  val prepared = withContext(Dispatchers.IO) { prepareImage(ctx, uri) }
  // A failed read also clears any earlier pending avatar.
  avatar.value = prepared
  if (avatar.value == null) error.value = "خواندن عکس ناموفق بود"
}
