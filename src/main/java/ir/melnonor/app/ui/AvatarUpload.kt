package ir.melnonor.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked image into the cache, uploads it as the account avatar
// and reports the outcome through note.
internal suspend fun avatarPickerUpload(model: MainViewModel, ctx: Context, uri: Uri, note: MutableState<String>) {
    val tmp = withContext(Dispatchers.IO) {
        // Fixed cache name, so each pick overwrites the previous avatar copy.
        val t = File(ctx.cacheDir, "avatar-native.jpg")
        // A null input stream or a failed read or copy yields null, reported below as a read failure.
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { i -> t.outputStream().use { o -> i.copyTo(o) } } }.getOrNull() ?: return@withContext null
        t
    }
    if (tmp == null) { note.value = "خواندن عکس ناموفق بود"; return }
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    // A non-null callback value is shown as the error; null means success.
    model.uploadAvatar(tmp, mime) { note.value = it ?: "عکس پروفایل به\u200cروز شد" }
}
