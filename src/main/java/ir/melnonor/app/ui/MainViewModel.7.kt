package ir.melnonor.app.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Files
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.Post
import ir.melnonor.app.data.mediaUrlFor
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("ritm_app", Context.MODE_PRIVATE)
    private val repo = ChatRepo(prefs.getString("ritm_url", null) ?: Ritm.API_BASE)

    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())
    private val _activeChat = MutableStateFlow<ChatRow?>(null)
    private val _messages = MutableStateFlow<List<Msg>>(emptyList())
    private val _pending = MutableStateFlow<Pending?>(null)

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    private val _uploading = MutableStateFlow(false)
    private val _downloads = MutableStateFlow<Map<String, Float>>(emptyMap())
    private val _mediaError = MutableStateFlow<String?>(null)

    fun sendFile(file: File, mime: String, name: String?) {
        val chat = _activeChat.value ?: return
        val me = getMyId() ?: return
        val fileName = name ?: file.name
        _pending.value = Pending(
            kind = "file", file = file, fileName = fileName,
            fileSize = file.length(), mime = mime, progress = 0f
        )
        viewModelScope.launch {
            _uploading.value = true
            try {
                val path = repo.uploadImage(file, me, mime) { sent, total ->
                    val p = if (total > 0) (sent.toFloat() / total).coerceIn(0f, 1f) else 0f
                    // Updates the current pending card; if it was cleared meanwhile, it stays
                    // null.
                    _pending.value = _pending.value?.copy(progress = p)
                }
                val msg = repo.sendMedia(chat.id, me, "file", path, fileName, file.length(), mime, null, null)
                _messages.value = _messages.value + msg
                // Keeps the old timestamp when the server returns no createdAt.
                _chats.value = _chats.value.map { r -> if (r.id == chat.id) r.copy(lastMessageAt = msg.createdAt ?: r.lastMessageAt) else r }
            } catch (e: Exception) {
                // Shown text is capped at 140 characters, with a fixed text when the exception has
                // no message.
                _mediaError.value = e.message?.take(140) ?: "ارسال فایل ناموفق بود"
            } finally {
                // Runs on success and failure alike, so the card and flag never outlive the
                // upload.
                _pending.value = null
                _uploading.value = false
            }
        }
    }
    fun cancelPending() { _pending.value = null }

    fun openAttachment(ctx: Context, m: Msg) {
        val url = mediaUrlFor(m.filePath, ctx) ?: return
        val key = m.id
        // The key lets one download per message run at a time, so taps while it runs are ignored;
        // the "save:" prefix keeps open and save of the same message separate.
        if (_downloads.value.containsKey(key)) return
        viewModelScope.launch {
            _downloads.value = _downloads.value + (key to 0f)
            val file = Files.download(ctx, url, m.fileName ?: "file", m.mime) { p ->
                _downloads.value = _downloads.value + (key to p)
            }
            // Removed once download returns, null or not, so a later tap can retry.
            _downloads.value = _downloads.value - key
            if (file != null) Files.open(ctx, file, m.mime)
            else _mediaError.value = "دانلود فایل ناموفق بود"
        }
    }
    fun saveAttachment(ctx: Context, m: Msg) {
        val url = mediaUrlFor(m.filePath, ctx) ?: return
        val key = "save:${m.id}"
        if (_downloads.value.containsKey(key)) return
        viewModelScope.launch {
            _downloads.value = _downloads.value + (key to 0f)
            val file = Files.download(ctx, url, m.fileName ?: "file", m.mime) { p ->
                _downloads.value = _downloads.value + (key to p)
            }
            _downloads.value = _downloads.value - key
            if (file != null) {
                val fileName = m.fileName ?: file.name
                val ok = Files.saveToDownloads(ctx, file, fileName, m.mime)
                // This flow also carries the success notice, not only errors.
                _mediaError.value = if (ok) "در پوشهٔ Downloads ذخیره شد" else "ذخیره ناموفق بود"
            } else _mediaError.value = "دانلود فایل ناموفق بود"
        }
    }
    fun clearMediaError() { _mediaError.value = null }

    private fun friendlySend(e: Exception): String {
        val m = e.message ?: ""
        // Matches ignore case and the first matching rule wins.
        return when {
            m.contains("CHANNEL_READ_ONLY", true) -> "فقط مالک و مدیران این کانال می‌توانند پیام بفرستند"
            m.contains("row-level security", true) || m.contains("violates row-level", true) -> "اجازهٔ ارسال نداری"
            m.contains("Failed to connect", true) || m.contains("timeout", true) -> "اینترنت وصل نیست — دوباره تلاش کن"
            else -> "ارسال نشد: ${m.take(120)}"
        }
    }

    fun loadPosts() {
        val me = getMyId() ?: return
        viewModelScope.launch { _posts.value = repo.myPosts(me) }
    }

}
