/*
 * Signs in as reza through MainActivity and opens one Settings row per test. Each test checks the
 * effect in up to three places: on screen, in the activity's themeStore preferences (read by
 * stored), and on the server through app.chats.myState(). The purchase tests rely on the base
 * test's market object. Unpaid, it ends in a cancel message. Paid, the test hands the purchase
 * result into the activity's result registry itself, since no purchase page runs.
 */
package ir.melnonor.app.ui

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.melnonor.app.MainActivity
import ir.melnonor.app.themeStore
import ir.melnonor.app.ui.theme.PALETTES
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Profile editing, theme, wallpaper, language and premium through MainActivity against the stand-ins, signed in as the seeded "reza". */
@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {
    /**
     * Reads one snapshot of the DataStore, blocking. A key never written gives null, and all
     * values are compared as strings.
     */
    private fun stored(key: String) = runBlocking { compose.activity.themeStore.data.first()[stringPreferencesKey(key)] }

    private fun openSettingsRow(row: String) {
        logIn("reza")
        waitText("گفتگوها")
        // the closed drawer names تنظیمات too; the bottom bar's comes first
        compose.onAllNodesWithText("تنظیمات")[0].performClick()
        waitText(row)
        compose.onNodeWithText(row).performScrollTo().performClick()
    }

    @Test
    fun editNameAndBioReachServer() {
        openSettingsRow("ویرایش پروفایل")
        waitText("نام نمایشی")
        // Only the display-name field is cleared. The bio field is typed into as it is, so the
        // assertion below holds only if reza's bio starts empty.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("رضا ر")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("کتاب‌خوان")
        compose.onNodeWithText("ذخیره").performClick()
        waitText("ذخیره شد ✅")
        val me = runBlocking { app.chats.myState() }!!
        assertEquals("رضا ر", me.displayName)
        assertEquals("کتاب‌خوان", me.bio)
    }

    @Test
    fun themeIsStoredAndRecoloursTheBars() {
        openSettingsRow("تم")
        compose.onNodeWithText("light").performScrollTo().performClick()
        compose.waitUntil(5_000) { stored("theme") == "light" }
        val bg = PALETTES.getValue("light").bg1
        // Compose colour channels run from 0 to 1 and are scaled to 0–255 with truncation. For
        // example, 0.5 becomes 127.5 and then 127, so the app must derive the bar colour the same
        // way or the wait below never succeeds.
        val bar = android.graphics.Color.rgb((bg.red * 255).toInt(), (bg.green * 255).toInt(), (bg.blue * 255).toInt())
        // Both the status bar and the navigation bar must take the palette's bg1 colour.
        compose.waitUntil(5_000) { compose.activity.window.statusBarColor == bar && compose.activity.window.navigationBarColor == bar }
    }

    @Test
    fun languageIsStoredAndApplied() {
        openSettingsRow("زبان")
        compose.onNodeWithText("English").performClick()
        compose.waitUntil(5_000) { stored("lang") == "en" }
        compose.waitUntil(5_000) { L.code == "en" }
        // The row's label now appears in English.
        waitText("Language")
    }

    @Test
    fun unpaidPurchaseEndsInFriendlyMessage() {
        openSettingsRow("پلن و اشتراک")
        waitText("خرید Pro")
        compose.onNodeWithText("خرید Pro").performScrollTo().performClick()
        // With market.paid still false the purchase goes nowhere, and the flow ends in "پرداخت لغو
        // شد" (payment cancelled).
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("پرداخت لغو شد")).fetchSemanticsNodes().isNotEmpty() }
        // A failed purchase must leave the server tier unset.
        assertEquals(null, runBlocking { app.chats.myState() }!!.tier)
    }

    @Test
    fun phoneFormatIsCheckedByServer() {
        openSettingsRow("شماره موبایل")
        waitText("ذخیره")
        // "12345" does not match the 09xxxxxxxxx form, so the server refuses it.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("12345")
        compose.onNodeWithText("ذخیره").performClick()
        waitText("شماره ذخیره نشد — قالب درست: 09xxxxxxxxx")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        // Eleven digits starting with 09 fits that form.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("09121234567")
        compose.onNodeWithText("ذخیره").performClick()
        waitText("ذخیره شد ✅")
        assertEquals("09121234567", runBlocking { app.chats.myState() }!!.phone)
    }

    @Test
    fun wallpaperIsStored() {
        openSettingsRow("بک‌گراند چت")
        waitText("جنگل")
        compose.onNodeWithText("جنگل").performScrollTo().performClick()
        // The wallpaper choice is stored as the string "4", not as a number.
        compose.waitUntil(5_000) { stored("wallpaper") == "4" }
    }

    @Test
    fun restoreWithNothingOwned() {
        openSettingsRow("پلن و اشتراک")
        waitText("بازیابی خرید")
        compose.onNodeWithText("بازیابی خرید").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("خرید فعالی روی این حساب ثبت نشده")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun paidPurchaseIsGrantedConsumedAndRestored() {
        // market.paid must be set before buying; otherwise getBuyIntent answers 1 and no purchase
        // result is made.
        market.paid = true
        openSettingsRow("پلن و اشتراک")
        waitText("خرید Pro")
        compose.onNodeWithText("خرید Pro").performScrollTo().performClick()
        val act = compose.activity
        // Waits until the app has launched the buy intent through an IntentSender, then answers
        // that request code with the market's purchase data and signature.
        compose.waitUntil(10_000) { shadowOf(act).lastIntentSenderRequest != null }
        act.activityResultRegistry.dispatchResult(shadowOf(act).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, market.lastPurchaseResult)
        // the placeholder key fails the signature check; the market keeps the purchase as owned
        waitText("امضای خرید تأیید نشد")
        // buying again finds it owned: it is sent to the server (iap_grant), shown and consumed
        compose.onNodeWithText("خرید Pro").performScrollTo().performClick()
        waitText("اشتراک فعال شد ✓")
        waitText("پلن فعلی: PRO")
        assertEquals("pro", runBlocking { app.chats.myState() }!!.tier)
        // Consuming removes the purchase from the market's owned list, so getPurchases for "inapp"
        // ends up empty.
        compose.waitUntil(10_000) { market.getPurchases(3, act.packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!.isEmpty() }
        compose.onNodeWithText("بازیابی خرید").performScrollTo().performClick()
        // Restore reports PRO active although the market no longer lists the purchase.
        waitText("اشتراک PRO فعال است")
    }
}
