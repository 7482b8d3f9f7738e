/*
 * Draws one chat entry of a lazy list as a tappable row with an avatar, the name with its badge
 * flags, and a presence line. A LazyColumn items block calls Item with each index, and the class
 * supplies the shared list, the tap callback, the app for its url and the palette.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.ui.theme.Palette

internal class ContactRowContent(
    private val items: List<ChatRow>,
    private val onOpenChat: (ChatRow) -> Unit,
    private val app: RitengerApp,
    private val palette: Palette,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must be valid for items, otherwise this throws IndexOutOfBoundsException, so
        // the lazy list's item count must come from this same list.
        val c = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tap { onOpenChat(c) }
                .heightIn(min = 64.dp)
                .padding(horizontal = 16.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The peer's avatar URL is used first, and the row's own avatarUrl only when that is
            // null.
            Avatar(c.peerAvatarUrl ?: c.avatarUrl, c.title, c.id, 50.dp, app.supa.url)
            Spacer(Modifier.width(12.dp))
            // With weight 1f, the text column takes whatever width is left after the 50dp avatar
            // and the 12dp spacer.
            Column(Modifier.weight(1f)) {
                // Both badge flags are nullable, so null counts as false here.
                NameWithTicks(
                    name = c.title,
                    blue = c.isVerified == true,
                    gold = c.isBusiness == true,
                    plan = c.peerTier,
                    fontSize = 15.5.sp,
                    color = palette.text,
                    weight = FontWeight.W500,
                    modifier = Modifier.fillMaxWidth(),
                )
                val online = isOnline(c.peerLastSeen)
                // When the peer is offline, the label is the last-seen prefix plus the formatted
                // time, or a dash if fmtTime returns blank text.
                val statusText = if (online) "آنلاین"
                    else "آخرین بازدید " + (fmtTime(c.peerLastSeen).ifBlank { "—" })
                // The accent colour marks online peers and the muted colour marks everyone else.
                Text(statusText, color = if (online) palette.accent else palette.muted, fontSize = 12.sp)
            }
        }
    }
}
