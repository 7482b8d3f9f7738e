/*
 * Renders one user-search result as a tappable row: avatar, name and handle, then an action badge.
 * The tap asks the view model to start a direct conversation with that user; success runs
 * onOpened, and failure writes the message into the caller-owned err state. The name falls back
 * from display name to username to empty text.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.Palette

/**
 * Nothing here resets err, so clearing a shown message is left to the caller.
 */
@Composable
internal fun AddContactResultItem(
    user: FoundUser,
    vm: MainViewModel,
    onOpened: () -> Unit,
    err: MutableState<String?>,
    app: RitengerApp,
    palette: Palette,
) {
    val shape = RoundedCornerShape(14.dp)
    // Tapping a result opens a DM with that user; a non-null callback value is an error message.
    val tap = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 4.dp)
        .tap(shape) {
            vm.startDm(user.id) { e -> if (e == null) onOpened() else err.value = e }
        }
        .padding(horizontal = 8.dp, vertical = 8.dp)
    // The padding applied before tap lies outside it and the padding after lies inside, so the
    // 14dp/4dp gap spaces the rows while the 8dp gap pads the content.
    Row(
        tap,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label may still be null when both displayName and username are null.
        Avatar(
            user.avatarUrl,
            (user.displayName ?: user.username),
            user.id,
            48.dp,
            app.supa.url
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text the leftover width, which keeps the badge at the end, and long
        // names ellipsize on one line.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                user.displayName ?: user.username ?: "",
                color = palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no username this still shows a bare "@".
            Text("@${user.username ?: ""}", color = palette.muted, fontSize = 12.sp)
        }
        Box(
            Modifier
                .background(palette.accent, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("افزودن", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
