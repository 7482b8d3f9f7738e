package ir.melnonor.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked image into the cache, publishes it as a post with an
// empty caption and reports the outcome through note.
internal suspend fun postPickerUpload(model: MainViewModel, ctx: Context, uri: Uri, note: MutableState<String>) {
    val tmp = withContext(Dispatchers.IO) {
        val t = File(ctx.cacheDir, "post-native.jpg")
        // A null input stream or a failed read or copy yields null, reported below as a read failure.
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { i -> t.outputStream().use { o -> i.copyTo(o) } } }.getOrNull() ?: return@withContext null
        t
    }
    if (tmp == null) { note.value = "خواندن عکس ناموفق بود"; return }
    // Falls back to image/jpeg when the resolver reports no type.
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    // A non-null callback value is shown as the error; null means success.
    model.addPost(tmp, mime, "") { note.value = it ?: "پست منتشر شد" }
}
