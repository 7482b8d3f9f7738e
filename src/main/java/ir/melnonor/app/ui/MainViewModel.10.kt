package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.RoomMember
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val repo = ChatRepo(application)

    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())
    private val _activeChat = MutableStateFlow<ChatRow?>(null)
    private val _messages = MutableStateFlow<List<Msg>>(emptyList())
    private val _activeRole = MutableStateFlow<String?>(null)
    private val _members = MutableStateFlow<List<RoomMember>>(emptyList())
    private val _mediaError = MutableStateFlow<String?>(null)

    private var pollJob: Job? = null

    fun showError(msg: String) { _mediaError.value = msg }

    fun loadMembers(chatId: String) {
        viewModelScope.launch { _members.value = repo.roomMembers(chatId) }
    }

    fun setMemberRole(chatId: String, userId: String, role: String) {
        viewModelScope.launch {
            // Members are re-fetched only when the repo reports success. On false the shown list
            // stays unchanged.
            if (repo.setMemberRole(chatId, userId, role)) {
                _members.value = repo.roomMembers(chatId)
            }
        }
    }

    fun removeMember(chatId: String, userId: String) {
        viewModelScope.launch {
            if (repo.removeMember(chatId, userId)) {
                _members.value = repo.roomMembers(chatId)
            }
        }
    }

    fun openChat(chat: ChatRow) {
        _activeChat.value = chat
        // Cleared before the fetches start so the previous chat's messages, role and members never
        // show under the newly opened chat.
        _messages.value = emptyList()
        _activeRole.value = null
        _members.value = emptyList()
        // The role loads in its own coroutine so it doesn't wait on messages. Any failure leaves
        // the role null.
        viewModelScope.launch { _activeRole.value = runCatching { repo.chatRole(chat.id) }.getOrNull() }
        viewModelScope.launch {
            runCatching { repo.messages(chat.id) }
                .onSuccess { _messages.value = it }
            // Runs even when loading messages failed, leaving the message list empty.
            repo.markRead(chat.id)
            // Clear this chat's unread count in the in-memory chat list.
            _chats.value = _chats.value.map { row ->
                if (row.id == chat.id) row.copy(unread = 0) else row
            }
        }
        startPolling(chat.id)
    }

    fun closeChat() {
        _activeChat.value = null
        _messages.value = emptyList()
        pollJob?.cancel()
        refreshChats()
    }

}
