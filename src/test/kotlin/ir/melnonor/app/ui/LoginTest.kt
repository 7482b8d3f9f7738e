/*
 * Drives MainActivity's login, sign-up and logout screens with Compose test actions and checks the
 * text each step shows. A test's name picks its starting state: beforeStart seeds stored settings
 * or a saved session for the matching prefixes, so renaming a test changes its setup. The realtime
 * helper reads MainViewModel's private realtime field, and that client's own fields, by
 * reflection. Renaming any of those fields breaks the logout test when it runs, not when it
 * compiles.
 */
package ir.melnonor.app.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.melnonor.app.MainActivity
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.saveLang
import ir.melnonor.app.saveTheme
import ir.melnonor.app.saveWallpaper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith

/** Start, log in, register and log out through MainActivity against the Supabase stand-in. */
@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    // a test named "stored..." starts with English/midnight/wallpaper 2, one named "saved..." with a
    // session saved by an earlier sign-in
    override fun beforeStart(app: RitengerApp, test: Description) {
        // runBlocking makes the writes finish before the hook returns, so the first screen already
        // reads them.
        if (test.methodName.startsWith("stored")) runBlocking { saveLang(app, "en"); saveTheme(app, "midnight"); saveWallpaper(app, 2) }
        // The session is made through app.auth directly, not through the UI, so the saved-session
        // test never sees the login form.
        if (test.methodName.startsWith("saved")) runBlocking { app.auth.login("reza", "secret123") }
    }

    /**
     * performTextInput appends to what the field holds, which is why the tests call
     * performTextClearance before retyping. onNodeWithText needs exactly one match, so a label
     * shown twice fails here.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The VM's realtime client (private fields; read only to see it stop). */
    private fun realtime(field: String): Any? {
        // The `!!` needs the view model to hold a realtime client; the raw field value is returned
        // and the caller casts it.
        val rt = MainViewModel::class.java.getDeclaredField("realtime").apply { isAccessible = true }.get(vm)!!
        return rt.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(rt)
    }

    @Test
    fun loginRefusesBlankAndWrongThenOpensChats() {
        waitText("حساب نداری؟ ثبت‌نام")
        // Pressing "ورود" (log in) with both fields empty must give the blank-input message.
        click("ورود")
        waitText("نام کاربری و رمز را وارد کن")
        logIn("reza", "wrong-pass")
        waitText("نام کاربری یا رمز اشتباه است")
        // Only the password field is cleared; the username typed by logIn stays.
        compose.onNodeWithText("رمز عبور").performTextClearance()
        type("رمز عبور", "secret123")
        click("ورود")
        waitText("گفتگوها")
    }

    @Test
    fun storedSettingsAreAppliedAtStart() {
        waitText("ورود")
        compose.waitUntil(5_000) { L.code == "en" }
        assertFalse(L.rtl)
        logIn("reza", "secret123")
        waitText("Chats")
        compose.onAllNodesWithText("Settings")[0].performClick()
        waitText("نیمه‌شب")   // wallpaper 2
        waitText("midnight")
    }

    @Test
    fun savedSessionGoesStraightToChats() {
        waitText("گفتگوها")
        // Zero password fields means the login form was skipped entirely.
        assertEquals(0, compose.onAllNodesWithText("رمز عبور").fetchSemanticsNodes().size)
    }

    @Test
    fun registerRefusesBlankEmailAndTakenUsernameThenSignsIn() {
        waitText("حساب نداری؟ ثبت‌نام")
        click("حساب نداری؟ ثبت‌نام")
        type("نام کاربری", "reza")
        type("رمز عبور", "secret123")
        // Username and password are filled but the email is empty, so the email check must fire
        // first.
        click("ثبت‌نام")
        waitText("ایمیل را وارد کن")
        type("ایمیل", "nima@example.com")
        type("نام نمایشی", "نیما")
        click("ثبت‌نام")
        // "reza" already exists on the server, so this is the taken-username refusal.
        waitText("این نام کاربری قبلاً گرفته شده")
        compose.onNodeWithText("نام کاربری").performTextClearance()
        type("نام کاربری", "nima")
        click("ثبت‌نام")
        waitText("گفتگوها")
        assertEquals("nima", runBlocking { app.chats.myState() }?.username)
    }

    @Test
    fun logoutFromSettingsShowsLoginAndStopsRealtime() {
        logIn("reza", "secret123")
        waitText("گفتگوها")
        // Waiting for a live connection first makes the later checks meaningful; otherwise ws
        // could be null simply because it never connected.
        compose.waitUntil(10_000) { (realtime("connected") as AtomicBoolean).get() }
        compose.onAllNodesWithText("تنظیمات")[0].performClick()
        waitText("خروج از حساب")
        click("خروج از حساب")
        waitText("حساب نداری؟ ثبت‌نام")
        Thread.sleep(6_000)   // past the client's 5 s reconnect delay
        // A null socket and a false flag after the wait show that logout stopped the client and
        // that no reconnect followed.
        assertNull(realtime("ws"))
        assertFalse((realtime("connected") as AtomicBoolean).get())
    }
}
