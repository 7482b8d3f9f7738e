/*
 * Renders one row of a lazy member picker, where tapping the row adds or removes that chat's peer
 * id in a shared list of selected ids. Selection is not stored per row; it is re-read from that
 * list on each composition, so every row reading the same state stays consistent. The row shows an
 * avatar, a one-line title and a round check marker.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.ui.theme.Palette

/** Group-create member picker row. */
private class ChatMemberItem(
  private val items: List<ChatRow>,
  private val members: MutableState<List<String>>,
  private val app: RitengerApp,
  private val palette: Palette,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val row = items[index]
    // A row counts as selected only while its peer id is present in the shared list.
    val sel = row.peerId in members.value
    // Keying on sel rebuilds the lambda after each toggle, so a tap always acts on the current
    // state: removing when selected, appending otherwise.
    val onTap = remember(row, sel) {
      { members.value = if (sel) members.value - row.peerId.orEmpty() else members.value + row.peerId.orEmpty() }
    }
    Row(Modifier.fillMaxWidth().tap(RoundedCornerShape(12.dp), onClick = onTap)
      .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      // The peer's own avatar is preferred; the row's avatar is used only when that is null.
      Avatar(row.peerAvatarUrl ?: row.avatarUrl, row.title, row.id, 38.dp, app.supa.url)
      Spacer(Modifier.width(10.dp))
      // The weight gives the title all leftover width, so a long title is cut with an ellipsis and
      // the marker stays at the row's end.
      Text(row.title ?: "—", color = palette.text, fontSize = 14.sp,
        overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
      // Border and fill both use the accent when selected; unselected shows only a faint outline
      // on a transparent fill.
      Box(Modifier.size(22.dp).border(1.5.dp, if (sel) palette.accent else palette.faint, CircleShape)
        .background(if (sel) palette.accent else Color.Transparent, CircleShape), contentAlignment = Alignment.Center) {
        if (sel) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = Color.White)
      }
    }
  }
}
