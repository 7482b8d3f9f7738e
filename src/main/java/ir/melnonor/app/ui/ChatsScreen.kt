package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.ui.theme.LocalPalette

/**
 * تب گفتگوها: استوری‌ها، تبلیغ روزانه، فهرست گفتگوها (جدیدترین بالا) و نوار پایین تب‌ها.
 */
@Composable
fun ChatsScreen(vm: MainViewModel, onOpenChat: (ChatRow) -> Unit, onContacts: () -> Unit, onProfile: () -> Unit,
                onSettings: () -> Unit, onOpenStory: (Int) -> Unit, onNewStory: () -> Unit,
                onOpenAd: (String) -> Unit, onToggleDrawer: () -> Unit) {
    val p = LocalPalette.current
    val app = LocalContext.current.applicationContext as RitengerApp
    val chats by vm.chats.collectAsState()
    val stories by vm.stories.collectAsState()
    val ad by vm.ad.collectAsState()
    val me by vm.me.collectAsState()
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(p.bg1)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // header
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircleBtn(Icons.Filled.Menu, "منو") { onToggleDrawer() }
                Spacer(Modifier.width(12.dp))
                Text(t("گفتگوها"), color = p.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = navBarSpace + 8.dp)) {
                item {
                    // نوار استوری‌ها: خانه‌ی خودم استوری تازه می‌سازد، بقیه نمایشگر را باز می‌کنند
                    LazyRow(contentPadding = PaddingValues(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        item {
                            StoryCell(t("استوری من"), false, { onNewStory() }) {
                                Box {
                                    Avatar(me?.avatarUrl, me?.displayName, "me", 56.dp, app.supa.url)
                                    Box(Modifier.align(Alignment.BottomEnd).size(20.dp).background(p.accent, CircleShape)
                                        .border(2.dp, p.bg1, CircleShape), contentAlignment = Alignment.Center) {
                                        Icon(Icons.Filled.Add, t("استوری جدید"), Modifier.size(13.dp), tint = Color.White)
                                    }
                                }
                            }
                        }
                        stories.forEachIndexed { i, su ->
                            item(key = su.profile.id) {
                                StoryCell(su.profile.displayName ?: su.profile.username ?: "—", true, { onOpenStory(i) }) {
                                    Avatar(su.profile.avatarUrl, su.profile.displayName, su.profile.id, 56.dp, app.supa.url)
                                }
                            }
                        }
                    }
                }
                ad?.let { a ->
                    item(key = "ad") {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp).glass(p, 16.dp)
                            .tap(RoundedCornerShape(16.dp)) { onOpenAd(a.id) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(a.avatarUrl, a.title, a.id, 44.dp, app.supa.url)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                NameWithTicks(a.title ?: a.handle ?: "—", gold = a.isBusiness == true, fontSize = 14.5.sp, color = p.text)
                                (a.adText ?: a.bio)?.let { Text(it, color = p.muted, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                            }
                        }
                    }
                }
                // ردیفی که پیام تازه (مثلاً از realtime) گرفته بالا می‌رود
                val sorted = chats.sortedWith(ChatRowLastMessageComparator(scope))
                items(sorted.size, key = ItemsKeyAt({ (it as ChatRow).id }, sorted), contentType = ItemsContentTypeAt(ItemsDefaultContentType, sorted)) { i ->
                    val ch = sorted[i]
                    ChatListRow(ch, app.supa.url, remember(ch) { ChatRowClick(onOpenChat, ch) })
                    DividerLine(76.dp)
                }
                if (chats.isEmpty()) item {
                    Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                        Text("هنوز گفتگویی نداری", color = p.muted, fontSize = 13.sp)
                    }
                }
            }
        }
        // نوار پایین تب‌ها
        val unread = chats.sumOf { it.unread ?: 0 }
        val navItems = listOf(
            NavItem("chats", "گفتگوها", Icons.AutoMirrored.Filled.Chat, unread),
            NavItem("contacts", "مخاطبین", Icons.Filled.Person),
            NavItem("settings", "تنظیمات", Icons.Filled.Settings),
            NavItem("profile", "پروفایل", Icons.Filled.AccountCircle),
        )
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp)
            .glass(p, 26.dp).height(navBarSpace - 12.dp), verticalAlignment = Alignment.CenterVertically) {
            navItems.forEach { n ->
                val on = n.key == "chats"
                Column(Modifier.weight(1f).tap(RoundedCornerShape(20.dp)) {
                    when (n.key) { "contacts" -> onContacts(); "settings" -> onSettings(); "profile" -> onProfile() }
                }.padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box {
                        Icon(n.icon, null, Modifier.size(24.dp), tint = if (on) p.accent else p.muted)
                        if (n.badge > 0) Text(faNum(n.badge), color = Color.White, fontSize = 10.sp,
                            modifier = Modifier.align(Alignment.TopEnd).padding(start = 14.dp)
                                .background(Tg.red, CircleShape).padding(horizontal = 5.dp))
                    }
                    Text(t(n.label), color = if (on) p.accent else p.muted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun StoryCell(label: String, ring: Boolean, onClick: () -> Unit, avatar: @Composable () -> Unit) {
    val p = LocalPalette.current
    Column(Modifier.width(72.dp).tap(RoundedCornerShape(12.dp), onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).border(2.dp, if (ring) Brush.sweepGradient(Tg.ring) else Brush.linearGradient(listOf(p.faint, p.faint)), CircleShape),
            contentAlignment = Alignment.Center) { avatar() }
        Spacer(Modifier.height(4.dp))
        Text(label, color = p.text, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** یک ردیف فهرست گفتگوها: آواتار، نام با تیک‌ها، زمان آخرین پیام و شمار خوانده‌نشده‌ها. */
@Composable
private fun ChatListRow(ch: ChatRow, base: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().tap(onClick = onClick).heightIn(min = 68.dp).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(ch.peerAvatarUrl ?: ch.avatarUrl, ch.title, ch.id, 52.dp, base)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            NameWithTicks(ch.title ?: "—", blue = ch.isVerified == true, gold = ch.isBusiness == true, plan = ch.peerTier,
                fontSize = 15.sp, color = p.text)
            val sub = when (ch.type) {
                "group" -> "گروه"
                "channel" -> "کانال"
                else -> if (isOnline(ch.peerLastSeen)) t("آنلاین") else ""
            }
            if (sub.isNotEmpty()) Text(sub, color = p.muted, fontSize = 12.5.sp, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(fmtTime(ch.lastMessageAt), color = p.muted, fontSize = 11.5.sp)
            val n = ch.unread ?: 0
            if (n > 0) {
                Spacer(Modifier.height(4.dp))
                Text(faNum(n), color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.widthIn(min = 22.dp).background(p.accent, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }
    }
}
