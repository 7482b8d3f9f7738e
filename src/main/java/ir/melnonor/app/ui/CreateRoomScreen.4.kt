package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.ui.theme.Palette

// "Invite with link" entry of the add-contact list.
@Composable
fun LazyItemScope.InviteByLinkItem(palette: Palette, context: Context) {
    Spacer(Modifier.height(18.dp))
    // Padding comes before the background, so the 14dp side gap stays outside the rounded card.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp)
        .background(Tg.surface(palette), RoundedCornerShape(16.dp))
    // Uses the same 16dp radius as the background so the tap shape matches the card outline;
    // change both together.
    val shape: Shape = RoundedCornerShape(16.dp)
    // Keyed on the item scope and the context, so a new context gets a new handler instead of
    // starting the share from a stale one.
    val onInvite = remember(this, context) {
        {
            // Opens the system share sheet with an invite text
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "https://app.example/invite")
            }
            // A null chooser title leaves the sheet's heading to the system.
            context.startActivity(Intent.createChooser(intent, null))
        }
    }
    // The 14dp inner padding comes after the tap modifier, so the whole card, padding included,
    // responds to taps.
    val modifier1 = modifier
        .tap(shape, false, onInvite)
        .padding(14.dp)
    Row(
        modifier = modifier1,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Tg.green, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // No content description, because the texts beside the icon already say what the row
            // does.
            Icon(
                imageVector = Icons.Filled.Link,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "دعوت با لینک",
                fontSize = 14.5.sp,
                color = palette.text,
                fontWeight = FontWeight(600)
            )
            Text(
                text = "لینک ریتنجر را برای دوستت بفرست",
                fontSize = 11.5.sp,
                color = palette.muted
            )
        }
    }
}
