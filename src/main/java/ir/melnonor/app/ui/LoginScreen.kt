/*
 * Draws one scrollable form that switches between signing in and creating an account, and passes
 * the filled-in fields to the view model. Field text, the current mode and the last error survive
 * recreation through saveable state. A submit runs local checks, sets the loading flag, and gives
 * the view model a callback that clears the flag and shows any returned message. The private field
 * helper gives every input the same styling and masks the one marked as a password.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.R
import ir.melnonor.app.ui.theme.LocalPalette

@Composable
fun LoginScreen(vm: MainViewModel) {
    val p = LocalPalette.current
    // Only the toggle button changes this, between "login" and "register"; submit and the labels
    // treat any value other than "login" as registration.
    var mode by rememberSaveable { mutableStateOf("login") } // login | register
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved: a recreated screen cannot get the reply of a request sent from the one before.
    var loading by remember { mutableStateOf(false) }

    fun submit() {
        // The button is disabled while loading, and this guard also stops a second tap that lands
        // before the disabled state is drawn.
        if (loading) return
        error = null
        // Both modes need these two fields, and isBlank also rejects input made only of spaces,
        // but the values are sent untrimmed.
        if (username.isBlank() || password.isBlank()) { error = "نام کاربری و رمز را وارد کن"; return }
        loading = true
        // Both calls share this callback, so the view model ends every request the same way: null
        // clears the error and any string is shown under the fields.
        val done: (String?) -> Unit = { msg -> loading = false; error = msg }
        if (mode == "login") vm.login(username, password, done)
        else {
            // This check runs after loading was set, so it must reset the flag itself or the
            // button would stay disabled with nothing in flight; a blank display name is allowed.
            if (email.isBlank()) { loading = false; error = "ایمیل را وارد کن"; return }
            vm.register(email, username, displayName, password, done)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.bg1)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo_white),
            contentDescription = "Ritenger",
            modifier = Modifier.height(84.dp),
        )
        Spacer(Modifier.height(6.dp))
        Text("پیام‌رسان ایرانی — Powered By Lumen", color = p.muted, fontSize = 12.sp)
        Spacer(Modifier.height(26.dp))

        // In login mode this one field takes either a username or an email, and its text is passed
        // as the username argument to login.
        field(username, { username = it }, if (mode == "login") "نام کاربری یا ایمیل" else "نام کاربری")
        if (mode == "register") {
            field(email, { email = it }, "ایمیل", keyboard = KeyboardType.Email)
            field(displayName, { displayName = it }, "نام نمایشی")
        }
        field(password, { password = it }, "رمز عبور", isPassword = true)
        Spacer(Modifier.height(6.dp))

        // Compose state read through a delegate does not smart-cast after the null check, so the
        // value is asserted non-null here.
        if (error != null) { Text(error!!, color = p.danger, fontSize = 13.sp); Spacer(Modifier.height(6.dp)) }

        Button(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White),
        ) {
            // While a request is in flight a small white spinner replaces the button label.
            if (loading) CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(if (mode == "login") "ورود" else "ثبت‌نام", fontSize = 15.sp, fontWeight = FontWeight(600))
        }
        Spacer(Modifier.height(12.dp))
        // Switching mode clears the error but keeps everything typed, so email and display name
        // are hidden rather than lost when going back to login.
        OutlinedButton(
            onClick = { mode = if (mode == "login") "register" else "login"; error = null },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text(if (mode == "login") "حساب نداری؟ ثبت‌نام" else "حساب داری؟ ورود", color = p.text)
        }
    }
}

@Composable
private fun field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    val p = LocalPalette.current
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboard),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = p.text,
            unfocusedTextColor = p.text,
            focusedContainerColor = p.field,
            unfocusedContainerColor = p.field,
            focusedIndicatorColor = p.accent,
            unfocusedIndicatorColor = p.divider,
            focusedLabelColor = p.accent,
            unfocusedLabelColor = p.muted,
        ),
    )
}
