package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.ui.theme.LocalPalette

/** پروفایل طرف گفتگو: آنچه ردیف گفتگو درباره‌اش دارد. */
@Composable
fun PeerProfileScreen(peer: ChatRow, vm: MainViewModel, onClose: () -> Unit) {
    val p = LocalPalette.current
    val app = LocalContext.current.applicationContext as RitengerApp
    Column(Modifier.fillMaxSize().background(p.bg1).statusBarsPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, t("بستن")) { onClose() }
            Spacer(Modifier.width(12.dp))
            Text(t("پروفایل"), color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(peer.peerAvatarUrl ?: peer.avatarUrl, peer.title, peer.peerId ?: peer.id, 104.dp, app.supa.url)
            Spacer(Modifier.height(12.dp))
            NameWithTicks(peer.title, blue = peer.isVerified == true, gold = peer.isBusiness == true, plan = peer.peerTier,
                fontSize = 20.sp, color = p.text)
            val status = when {
                peer.type == "channel" -> "کانال"
                peer.type == "group" -> "گروه"
                isOnline(peer.peerLastSeen) -> t("آنلاین")
                peer.peerLastSeen != null -> "آخرین بازدید ${fmtTime(peer.peerLastSeen)}"
                else -> null
            }
            status?.let { Text(it, color = p.muted, fontSize = 13.sp) }
        }
        Spacer(Modifier.height(18.dp))
        peer.peerTier?.let {
            Column(Modifier.fillMaxWidth().background(Tg.surface(p), RoundedCornerShape(16.dp)).padding(14.dp)) {
                Text(it.uppercase(), color = p.text, fontSize = 14.5.sp)
                Text(t("پلن"), color = p.muted, fontSize = 11.5.sp)
            }
            Spacer(Modifier.height(14.dp))
        }
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White)) { Text(t("پیام")) }
    }
}
