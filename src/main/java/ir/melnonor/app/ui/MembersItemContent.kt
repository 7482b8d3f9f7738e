/*
 * Draws the lazily listed member at a given index. It shows an avatar, a name column and a role
 * label. On tap it writes that member into the shared pickedState, so any code reading the same
 * state sees the choice. The palette supplies the text colors.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.RoomMember
import ir.melnonor.app.ui.theme.Palette

// One row of the members sheet; tapping another member picks them when the user can manage the room.
class MembersItemContent(val items: List<RoomMember>, val canManage: Boolean, val myId: String?, val pickedState: MutableState<RoomMember?>, val palette: Palette) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The index must be in 0 until items.size, otherwise this lookup throws
                // IndexOutOfBoundsException.
                val m = items[index]
                // The click keeps the viewer's own row from being picked. When myId is null, the
                // inequality check alone lets any member with a non-null userId through.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tap(
                            shape = RoundedCornerShape(12.dp),
                            onClick = { if (canManage && m.userId != myId) pickedState.value = m }
                        )
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Passes the URL, the display name falling back to username, the user id, a 40
                    // dp size and the url of the application's supa object.
                    Avatar(
                        m.avatarUrl,
                        m.displayName ?: m.username,
                        m.userId,
                        40.dp,
                        (LocalContext.current.applicationContext as RitengerApp).supa.url
                    )
                    Spacer(Modifier.width(10.dp))
                    // Weight 1f gives this column all the width left after the avatar and role
                    // label, which pushes the label to the row's end.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Uses the display name first, then the username, then a fixed fallback
                        // string when both are null.
                        Text(
                            text = m.displayName ?: m.username ?: "کاربر",
                            color = palette.text, fontSize = 14.sp, maxLines = 1
                        )
                        // Shows the username with an @ prefix, or a dash when it is null.
                        Text(
                            text = "@" + (m.username ?: "—"),
                            color = palette.muted, fontSize = 11.5.sp
                        )
                    }
                    // The label text comes from roleLabel, and the accent color with SemiBold
                    // weight sets it apart from the name.
                    Text(
                        roleLabel(m.role),
                        color = palette.accent, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
}
