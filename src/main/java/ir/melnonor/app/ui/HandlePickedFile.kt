package ir.melnonor.app.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copy the picked file into the cache on Dispatchers.IO, then send it.
internal suspend fun handlePickedFile(vm: MainViewModel, ctx: Context, uri: Uri) {
    val f = withContext(Dispatchers.IO) { copyToCache(ctx, uri) }
    // Null means the copy failed; otherwise a blank name falls back to the cached file's name.
    if (f == null) vm.showError("خواندن فایل ناموفق بود")
    else vm.sendFile(f.file, f.mime, f.name.ifBlank { f.file.name })
}
