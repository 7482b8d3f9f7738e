package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepo(app)

    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())

    private val _uploading = MutableStateFlow(false)

    /**
     * Creates a room, optionally uploads its [avatar], then sets bio, @handle and visibility,
     * reloads the chat list and opens the new room. [done] receives null on success or an
     * error message on failure.
     */
    fun createRoomFull(
        type: String, title: String, bio: String, handle: String, isPublic: Boolean,
        members: List<String>, avatar: File?, mime: String, done: (String?) -> Unit,
    ) {
        // Without an id, done is called immediately and nothing is launched.
        val me = getMyId() ?: run { done("نشست منقضی شده — دوباره وارد شو"); return }
        viewModelScope.launch {
            _uploading.value = true
            try {
                // The room is created first; bio/@handle/visibility and the avatar are set afterwards.
                val rid = repo.createRoom(type, title, members, allowInvites = false)
                if (rid == null) { done("ساخت ناموفق بود — سقف پلن یا نام تکراری"); return@launch }
                // A failed avatar upload is swallowed here, so the room is still updated, just
                // with a null avatar URL.
                val url = avatar?.let { runCatching { repo.uploadImage(it, me, mime) }.getOrNull() }
                repo.updateRoom(rid, about = bio.takeIf { it.isNotBlank() },
                    username = if (isPublic) handle else "", isPublic = isPublic, avatarUrl = url)
                _chats.value = (runCatching { repo.myChats() }.getOrNull() ?: emptyList())
                    .sortedByDescending { it.pinned }
                // If reloading the chat list failed, the list is empty and the room isn't opened,
                // but done still reports success.
                _chats.value.firstOrNull { it.id == rid }?.let { openChat(it) }
                done(null)
            } catch (e: Exception) {
                done(e.message?.take(120) ?: "ساخت ناموفق بود")
            } finally {
                // This also runs after the early return above, so the flag is always cleared.
                _uploading.value = false
            }
        }
    }

    companion object
}
