/*
 * Merges one realtime message: the open chat gets it appended and marked read, while any other
 * chat gets its unread count raised by one.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.Msg

suspend fun MainViewModel.onRealtimeInsert(m: Msg) {
    // If the sender lookup fails, the message is kept without a sender.
    val msg = if (m.sender == null) runCatching { m.copy(sender = repo.profile(m.senderId)) }.getOrDefault(m) else m
    val open = _activeChat.value
    if (open != null && m.chatId == open.id) {
        // Skips ids already listed.
        if (_messages.value.none { it.id == m.id }) _messages.value = _messages.value + msg
        repo.markRead(open.id)
    }
    _chats.value = _chats.value.map { c ->
        if (c.id != m.chatId) c
        else if (open?.id == m.chatId) c.copy(lastMessageAt = m.createdAt ?: c.lastMessageAt)
        else c.copy(unread = (c.unread ?: 0) + 1, lastMessageAt = m.createdAt ?: c.lastMessageAt)
    }
}
