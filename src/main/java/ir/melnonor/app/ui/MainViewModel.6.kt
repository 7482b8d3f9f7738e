package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = ChatRepo(application.applicationContext)

    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())

    private val _activeChat = MutableStateFlow<ChatRow?>(null)

    private val _messages = MutableStateFlow<List<Msg>>(emptyList())

    private val _uploading = MutableStateFlow(false)

    private val _pending = MutableStateFlow<Pending?>(null)

    private val _mediaError = MutableStateFlow<String?>(null)


    /**
     * ارسال استوری (متن یا عکس). done → موفقیت.
     */
    fun addStory(
        text: String,
        bg: String,
        align: String,
        pos: Double,
        image: File?,
        mime: String,
        done: (Boolean) -> Unit
    ) {
        // With no id, done(false) runs at once and nothing is launched.
        val me = getMyId() ?: return done(false)
        viewModelScope.launch {
            _uploading.value = true
            try {
                val media = image?.let { repo.uploadImage(it, me, mime) }
                val type = if (media != null) "image" else "text"
                val ok = repo.storyAdd(
                    type = type,
                    text = text.takeIf { it.isNotBlank() },
                    media = media, bg = bg, textSize = "md",
                    align = align, pos = pos
                )
                if (ok) refreshChats()
                done(ok)
            } catch (e: Exception) {
                done(false)
            } finally {
                _uploading.value = false
            }
        }
    }

    fun sendSticker(emoji: String) {
        val chat = _activeChat.value ?: return
        val me = getMyId() ?: return
        viewModelScope.launch {
            // Failures are swallowed here, with no error shown.
            runCatching { repo.sendSticker(chat.id, me, emoji) }.onSuccess { msg ->
                _messages.value = _messages.value + msg
                _chats.value = _chats.value.map {
                    // Matched by the chat id captured at call time. The old timestamp is kept when
                    // createdAt is null.
                    if (it.id == chat.id) it.copy(lastMessageAt = msg.createdAt ?: it.lastMessageAt) else it
                }
            }
        }
    }

    /** ارسال تصویر: آپلود (با پیشرفت) → ثبت پیغام image. */
    fun sendImage(file: File, mime: String, w: Int, h: Int) {
        val chat = _activeChat.value ?: return
        val me = getMyId() ?: return
        val size = file.length()
        // Set before launching so the placeholder shows at once with zero progress.
        _pending.value = Pending(kind = "image", file = file, name = file.name, size = size, mime = mime, w = w, h = h, progress = 0f)
        viewModelScope.launch {
            _uploading.value = true
            try {
                val media = repo.uploadImage(file, me, mime) { done, total ->
                    val p = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                    // If pending is already null, the copy stays null, so a late progress call
                    // cannot bring it back.
                    _pending.value = _pending.value?.copy(progress = p)
                }
                val m = repo.sendMedia(chat.id, me, "image", media, file.name, file.length(), mime, w, h)
                _messages.value = _messages.value + m
                _chats.value = _chats.value.map {
                    if (it.id == chat.id) it.copy(lastMessageAt = m.createdAt ?: it.lastMessageAt) else it
                }
            } catch (e: Exception) {
                // Long messages are cut to 140 characters, and a fixed text is used when there is
                // none.
                _mediaError.value = e.message?.take(140) ?: "ارسال تصویر ناموفق بود"
            } finally {
                // Cleared on both success and failure, so the placeholder never outlives the
                // upload.
                _pending.value = null
                _uploading.value = false
            }
        }
    }

    companion object

}
