/*
 * Builds the app's root screen: a modal navigation drawer wraps a box that shows one main tab, an
 * optional overlay page and the story composer on top. Navigation state lives in local Compose
 * state (tab, subPage, showStory, storyIndex, peer), together with the view model's stories and
 * activeChat flows. The system back handler and the overlay chooser read this same state in fixed
 * priority orders. Drawer rows, tab callbacks and overlay close callbacks all change it, mostly
 * through goTab.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.ui.theme.LocalPalette
import kotlinx.coroutines.launch

/**
 * ریشه‌ی رابط: کشو، تب‌های اصلی و صفحه‌هایی که روی آن‌ها باز می‌شوند.
 */
@Composable
fun Root(vm: MainViewModel, themeKey: String, onThemeChange: (String) -> Unit,
         wallpaperId: Int, onWallpaperChange: (Int) -> Unit) {
    // tab, subPage and showStory use rememberSaveable, so they survive activity recreation.
    var tab by rememberSaveable { mutableStateOf("chats") }
    var subPage by rememberSaveable { mutableStateOf<String?>(null) }
    var showStory by rememberSaveable { mutableStateOf(false) }
    // storyIndex and peer use plain remember, so unlike the state above they go back to null when
    // the activity is recreated.
    var storyIndex by remember { mutableStateOf<Int?>(null) }
    var peer by remember { mutableStateOf<ChatRow?>(null) }
    val drawerState = androidx.compose.material3.rememberDrawerState(androidx.compose.material3.DrawerValue.Closed)
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    val stories by vm.stories.collectAsState()
    val activeChat by vm.activeChat.collectAsState()
    // Keyed by "tab:$tab" below, so each tab's rememberSaveable state is kept while another tab is
    // shown and restored on return.
    val holder = rememberSaveableStateHolder()

    // دکمه‌ی بازگشت سیستم: اول بالاترین صفحه‌ی باز را ببند.
    // در ریشه (بدون صفحه‌ی فعال و روی تب چت‌ها) غیرفعال است.
    androidx.activity.compose.BackHandler(
        enabled = storyIndex != null || peer != null || subPage != null ||
            activeChat != null || showStory || tab != "chats",
    ) {
        // Each back press clears only the first match, so stacked layers unwind one at a time. For
        // example, with a chat open and a peer profile on top, the first press clears peer and the
        // second calls vm.closeChat().
        when {
            storyIndex != null -> storyIndex = null
            peer != null -> peer = null
            subPage != null -> subPage = null
            activeChat != null -> vm.closeChat()
            showStory -> showStory = false
            tab != "chats" -> tab = "chats"
        }
    }

    // subPage is cleared only when the tab actually changes, so reselecting the current tab keeps
    // its open sub page. The story composer is closed in every case.
    fun goTab(t: String) { if (t != tab) { subPage = null }; showStory = false; tab = t }

    // ژست کشو فقط روی تب چت‌ها و وقتی هیچ صفحه یا مودالی باز نیست فعال است.
    val tabsEnabled = subPage == null && activeChat == null && peer == null && storyIndex == null && !showStory && tab == "chats"

    // The swipe gesture follows tabsEnabled, but ChatsScreen can still open the drawer through
    // onToggleDrawer.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(modifier = Modifier.width(304.dp), drawerShape = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp), drawerContainerColor = LocalPalette.current.bg1) {
                // Closing the drawer is launched without waiting for it, so the navigation below
                // runs at once while the drawer animates shut. For "premium", goTab("settings")
                // runs first and subPage is set after it, so subPage ends up "premium" even when
                // coming from another tab.
                TelegramDrawer(vm) { dest ->
                    scope.launch { closeDrawer(drawerState) }
                    when (dest) {
                        "story" -> showStory = true
                        "premium" -> { goTab("settings"); subPage = "premium" }
                        else -> goTab(dest)
                    }
                }
            }
        },
        drawerState = drawerState,
        gesturesEnabled = tabsEnabled,
    ) {
    // Children are drawn in order, so the overlay covers the tab body and StoryComposer covers
    // both.
    Box(Modifier.fillMaxSize()) {
        // هر تب state ذخیره‌شده‌ی خودش را نگه می‌دارد.
        holder.SaveableStateProvider("tab:$tab") {
            // The else branch handles "chats" and also any tab value not listed here.
            when (tab) {
                "contacts" -> ContactsScreen(vm, onOpenChat = { row -> vm.openChat(row) },
                    onOpenSettings = { goTab("settings") }, onOpenProfile = { goTab("profile") },
                    onClose = { goTab("chats") })
                "profile" -> ProfileScreen(vm, onSettings = { goTab("settings") },
                    onEdit = { subPage = "edit" }, onNewStory = { showStory = true },
                    onChats = { goTab("chats") })
                "settings" -> SettingsScreen(vm, themeKey = themeKey, wallpaperId = wallpaperId, onOpen = { subPage = it },
                    onProfile = { goTab("profile") }, onChats = { goTab("chats") })
                else -> ChatsScreen(vm, onOpenChat = { row -> vm.openChat(row) },
                    onContacts = { goTab("contacts") }, onProfile = { goTab("profile") }, onSettings = { goTab("settings") },
                    onOpenStory = { i -> storyIndex = i }, onNewStory = { showStory = true },
                    onOpenAd = { vm.openAd(it) }, onToggleDrawer = { scope.launch { openDrawer(drawerState) } })
            }
        }

        // زیرصفحه / چت / پروفایلِ مخاطب / استوری — با انیمیشن ورودی (fade + کمی اسلاید عمودی)
        val page = when {
            // Only one overlay shows, chosen in this priority: story, then peer, then chat, then
            // sub page.
            storyIndex != null -> "story"
            peer != null -> "peer"
            activeChat != null -> "chat"
            subPage != null -> "sub"
            else -> null
        }
        // Enter slides up from an eighth of the height over 220 ms while fading in over 150 ms.
        // For an 800 px tall box, the content starts 100 px lower. Exit is only a 90 ms fade.
        androidx.compose.animation.AnimatedVisibility(
            visible = page != null,
            enter = androidx.compose.animation.slideInVertically(androidx.compose.animation.core.tween(220)) { it / 8 } +
                androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(150)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(90)),
        ) { Box(Modifier.fillMaxSize()) {
            when (page) {
                "chat" -> ChatScreen(vm, wallpaperId, onWallpaperChange, { peer = it }, { vm.closeChat() })
                "peer" -> peer?.let { PeerProfileScreen(it, vm) { peer = null } }
                "story" -> {
                    // Clamps the index into the list. With 3 stories, an index of 7 becomes 2.
                    // With an empty list, the upper bound -1 is raised to 0, so idx is 0.
                    val idx = (storyIndex ?: 0).coerceIn(0, (stories.size - 1).coerceAtLeast(0))
                    // The base URL comes from the application's supa client, which is reached by
                    // casting applicationContext to RitengerApp. The cast throws if the
                    // application is another type.
                    val base = ((androidx.compose.ui.platform.LocalContext.current.applicationContext as ir.melnonor.app.RitengerApp).supa.url)
                    StoryViewer(stories, idx, base) { storyIndex = null }
                }
                "sub" -> { if (subPage == "admin") AdminScreen(vm) { subPage = null } else SettingsPage(subPage ?: "", vm, themeKey, onThemeChange, wallpaperId, onWallpaperChange) { subPage = null } }
                else -> {}
            }
        }}

        // The composer is independent of page, so it can open over the profile tab or over the
        // chats tab at the same time as an overlay.
        if (showStory) StoryComposer(vm) { showStory = false }
    }
    }
}

/** کشوی همبرگری مینیمال تلگرامی؛ مقصد انتخاب‌شده را به onNavigate می‌دهد. */
@Composable
private fun TelegramDrawer(model: MainViewModel, onNavigate: (String) -> Unit) {
    // Lists drawer destinations as plain strings. Root treats "story" and "premium" specially and
    // passes every other string to goTab.
    val p = LocalPalette.current
    // me may be null, so each field below falls back, and the name shows "Ritenger".
    val me by model.me.collectAsState()
    val app = LocalContext.current.applicationContext as ir.melnonor.app.RitengerApp
    Column(Modifier.fillMaxHeight().statusBarsPadding()) {
        Column(Modifier.fillMaxWidth().background(p.bg3).padding(start = 20.dp, top = 20.dp, end = 18.dp, bottom = 18.dp)) {
            Avatar(me?.avatarUrl, me?.displayName, "me", 62.dp, app.supa.url)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(me?.displayName ?: "Ritenger", color = p.text, fontWeight = FontWeight(700), fontSize = 16.sp)
                // The premium chip shows only for tier "pro" or "ultra".
                if (me?.tier == "pro" || me?.tier == "ultra") { Spacer(Modifier.width(6.dp)); PremiumChip(true) }
            }
            (me?.username?.takeIf { it.isNotBlank() }?.let { "@$it" } ?: me?.phone?.takeIf { it.isNotBlank() })?.let {
                // The subtitle prefers the username with an "@" prefix and falls back to the phone
                // number. Blank values count as missing, and the line is omitted when both are
                // missing.
                Spacer(Modifier.height(2.dp)); Text(it, color = p.muted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        // These three creation rows and the "مخاطبین" row below all lead to the contacts tab.
        DrawerRow(Icons.Filled.PersonAdd, "مخاطبین جدید") { onNavigate("contacts") }
        DrawerRow(Icons.Filled.Groups, "گروه جدید") { onNavigate("contacts") }
        DrawerRow(Icons.Filled.Campaign, "کانال جدید") { onNavigate("contacts") }
        Spacer(Modifier.height(6.dp)); DividerLine(0.dp)
        Spacer(Modifier.height(6.dp))
        DrawerRow(Icons.Filled.Edit, "استوری جدید") { onNavigate("story") }
        // Root maps this to the settings tab with subPage "premium", which shows as an overlay
        // sheet.
        DrawerRow(Icons.Filled.Star, "Ritenger Premium") { onNavigate("premium") }
        DrawerRow(Icons.Filled.Person, "مخاطبین") { onNavigate("contacts") }
        DrawerRow(Icons.Filled.Settings, "تنظیمات") { onNavigate("settings") }
        DrawerRow(Icons.Filled.Person, "پروفایل من") { onNavigate("profile") }
    }
}

/**
 * Each row is a full-width 48 dp tap target with square corners, so the ripple fills the row edge
 * to edge.
 */
@Composable
private fun DrawerRow(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().height(48.dp).tap(RoundedCornerShape(0.dp)) { onClick() }.padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = p.muted)
        Spacer(Modifier.width(20.dp))
        Text(t(label), color = p.text, fontSize = 15.sp, fontWeight = FontWeight(500))
    }
}
