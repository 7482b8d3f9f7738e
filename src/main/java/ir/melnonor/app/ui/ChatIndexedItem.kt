/*
 * Draws one row of a lazy chat list for forwarding a message. Each row shows a ChatRow's avatar
 * and title. Tapping it runs a ForwardAction with the view model, the fixed message, that chat and
 * the forwarding state. Only the chat changes between rows.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import ir.melnonor.app.ui.theme.Palette

class ChatIndexedItem(
    private val items: List<ChatRow>,
    private val vm: MainViewModel,
    private val msg: Msg,
    private val forwarding: MutableState<Msg?>,
    private val app: RitengerApp,
    private val palette: Palette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        // The click action is remembered per view model, message and chat, and is rebuilt only
        // when one of them changes.
        Row(
            Modifier
                .fillMaxWidth()
                .tap(
                    shape = RoundedCornerShape(14.dp),
                    onClick = remember(vm, msg, ch) { ForwardAction(vm, msg, ch, forwarding) }
                )
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chat's own image is used first, then the peer's; the client's base url goes
            // along too.
            Avatar(ch.avatarUrl ?: ch.peerAvatarUrl, ch.title, ch.id, 38.dp, app.supa.url)
            Spacer(Modifier.width(10.dp))
            // A missing title shows as a dash, on one line.
            Text(ch.title ?: "—", color = palette.text, fontSize = 14.sp, maxLines = 1)
        }
    }
}
