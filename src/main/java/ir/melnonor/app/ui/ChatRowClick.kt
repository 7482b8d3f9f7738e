package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow

// Click handler that opens the given chat.
internal class ChatRowClick(
    private val onOpenChat: (ChatRow) -> Unit,
    private val ch: ChatRow,
) : () -> Unit {
    /**
     * Each handler holds its own ChatRow, so a tap opens that row's chat.
     */
    override fun invoke() { onOpenChat(ch) }
}
