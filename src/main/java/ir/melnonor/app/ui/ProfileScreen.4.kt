package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.ui.theme.LocalPalette

@Composable
private fun ProfileMenu(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // tap is applied before padding, so the whole padded row, not just the icon and label, takes
    // the touch.
    Row(Modifier.fillMaxWidth().tap { onClick() }.padding(horizontal = 18.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The icon has no content description; the label text beside it names the item for
        // accessibility.
        Icon(icon, null, Modifier.size(19.dp), p.text); Spacer(Modifier.width(14.dp))
        Text(label, color = p.text, fontSize = 14.5.sp)
    }
}

@Composable private fun InfoLine(label: String, value: String) {
    val p = LocalPalette.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The value is shown first and larger, with its label below in muted text.
        Text(value, color = p.text, fontSize = 14.5.sp)
        Text(label, color = p.muted, fontSize = 11.5.sp)
    }
}
