/*
 * Renders one message at a list position, checking its neighbours in the messages state to decide
 * on a date chip and a bubble tail, then passes TgBubble the reply target, read time, download
 * progress and click actions.
 */
package ir.melnonor.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg

/** One message row:
 *  a date chip when the day changes, then the bubble.
 */
internal class MessageItemContent(
    private val items: List<Msg>,
    private val myId: String,
    private val app: RitengerApp,
    private val vm: MainViewModel,
    private val ctx: Context,
    private val messages: State<List<Msg>>,
    private val chat: State<ChatRow?>,
    private val downloads: State<Map<String, Float>>,
    private val selected: MutableState<Msg?>,
    private val viewerUrl: MutableState<String?>,
    private val viewerName: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, pos: Int) {
        val msg = items[pos]
        // Neighbours come from messages.value while msg comes from items, so both lists must share
        // indices; getOrNull yields null at either end.
        val prev = messages.value.getOrNull(pos - 1)
        val nextItem = messages.value.getOrNull(pos + 1)
        if (dayKey(prev?.createdAt) != dayKey(msg.createdAt)) DateChip(dayLabel(msg.createdAt))
        // A tail ends a run: the last message, or one followed by another sender or another day.
        val showTail = nextItem == null || nextItem.senderId != msg.senderId || dayKey(nextItem.createdAt) != dayKey(msg.createdAt)
        TgBubble(
            msg, myId, app.supa.url, chat.value?.peerReadAt, messages.value.firstOrNull { it.id == msg.replyTo },
            showTail, downloads.value[msg.id],
            SelectMessageAction(msg, selected),
            ReactEmojiAction(vm, msg),
            OpenLinkAction(scope, ctx),
            OpenViewerAction(viewerUrl, viewerName),
            AttachmentAction(vm, ctx, msg)
        )
    }
}
