/*
 * Draws one row of a lazy list of found users, as a composable function object the list calls with
 * its item scope and an index. The row looks up the user at that index. It lays out the avatar, a
 * name column and a trailing icon. Taps go to the view model's startDm, with a callback that
 * writes into the shared err state.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.Palette

// A FoundUser row — avatar, stacked name + @handle, trailing chat bubble.
// Tapping starts the DM; a failure message is stored in err.
internal class ContactsItemContent(
        private val items: List<FoundUser>,
        private val vm: MainViewModel,
        private val err: MutableState<String?>,
        private val app: RitengerApp,
        private val p: Palette,
    ) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int
    ) {
        // The index must be within items, so items should be the same list whose size the lazy
        // list was given; otherwise this throws IndexOutOfBoundsException.
        val u = items[itemIndex]
        // heightIn sets only a 60dp minimum, so rows with short text keep the same height while
        // taller content can still grow the row.
        Row(
            Modifier.fillMaxWidth()
                             .tap { vm.startDm(u.id) { err.value = it } }.heightIn(min = 60.dp)
                             .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name passed here falls back from displayName to username without orEmpty, so it
            // can still be null when both are missing.
            Avatar(u.avatarUrl, u.displayName ?: u.username, u.id, 46.dp, app.supa.url)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the avatar, spacer and
            // icon, so a long name ellipsizes instead of pushing the icon out.
            Column(Modifier.weight(1f)) {
                Text(
                    text = u.displayName ?: u.username.orEmpty(),
                    color = p.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With a null username this shows a bare "@".
                Text(
                    text = "@${u.username.orEmpty()}",
                    color = p.muted,
                    fontSize = 12.sp
                )
            }
            // A null content description makes the icon decorative; the tappable row carries the
            // action.
            Icon(
                Icons.Filled.ChatBubble, null,
                Modifier.size(18.dp),
                tint = p.accent
            )
        }
    }
}
