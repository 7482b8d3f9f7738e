/*
 * Builds the admin panel screen: a statistics card filled from the view model's admin stats, and a
 * form that sends a title and body as a broadcast message. Opening the screen asks the view model
 * once to load the stats, and the collected map is redrawn whenever it changes. The form's text,
 * sending flag and result message are local remembered state. The view model's broadcast callback
 * later resets the flag, sets the result message and clears the fields.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.ui.theme.LocalPalette
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * پنل مدیریت (ادمین): آمار کل + ارسال پیام همگانی به همه کاربران.
 */
@Composable
fun AdminScreen(vm: MainViewModel, onBack: () -> Unit) {
    val p = LocalPalette.current
    // collectAsState is called here without an initial value, so adminStats must be a StateFlow;
    // each new map it emits recomposes the stats card below.
    val stats by vm.adminStats.collectAsState()
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Null hides the result line; only the broadcast callback ever sets it, so nothing shows
    // before the first send.
    var status by remember { mutableStateOf<String?>(null) }
    // Guards against a second send while one is pending; it is checked both in onClick and in the
    // button's enabled flag.
    var sending by remember { mutableStateOf(false) }

    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition; leaving and returning to the screen loads again.
    LaunchedEffect(Unit) { vm.loadAdminStats() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg1)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "برگشت",
                modifier = Modifier.padding(end = 10.dp).tap { onBack() }, tint = p.text)
            Text("پنل مدیریت", color = p.text, fontSize = 19.sp, fontWeight = FontWeight(700))
        }

        // ---- آمار ----
        Text("آمار", color = p.text, fontSize = 15.sp, fontWeight = FontWeight(600))
        Spacer(Modifier.height(8.dp))
        Column(
            Modifier.fillMaxWidth().background(p.bg3, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An empty map always shows the loading text, so a stats result with no entries looks
            // the same as one still loading.
            if (stats.isEmpty()) {
                Text("در حال خواندن آمار…", color = p.muted, fontSize = 12.sp)
            } else {
                // Only the first 24 entries in the map's iteration order are listed; with 30 keys,
                // the last 6 are silently dropped.
                stats.entries.take(24).forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(prettyKey(k), color = p.muted, fontSize = 12.5.sp)
                        // Primitives show their raw content, so a JSON string "42" appears as 42
                        // without quotes; objects and arrays fall back to toString, which prints
                        // their JSON text.
                        val txt = (v as? JsonPrimitive)?.jsonPrimitive?.content ?: v.toString()
                        Text(txt, color = p.text, fontSize = 12.5.sp, fontWeight = FontWeight(600))
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        // ---- پیام همگانی ----
        Text("پیام همگانی", color = p.text, fontSize = 15.sp, fontWeight = FontWeight(600))
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(title, { title = it }, label = { Text("عنوان") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = p.text,
                unfocusedTextColor = p.text,
                focusedContainerColor = p.field,
                unfocusedContainerColor = p.field,
                focusedIndicatorColor = p.accent,
                unfocusedIndicatorColor = p.divider,
                focusedLabelColor = p.accent,
                unfocusedLabelColor = p.muted,
            ))
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(body, { body = it }, label = { Text("متن پیام") }, minLines = 3,
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = p.text,
                unfocusedTextColor = p.text,
                focusedContainerColor = p.field,
                unfocusedContainerColor = p.field,
                focusedIndicatorColor = p.accent,
                unfocusedIndicatorColor = p.divider,
                focusedLabelColor = p.accent,
                unfocusedLabelColor = p.muted,
            ))
        Spacer(Modifier.height(10.dp))
        // onClick checks the same conditions as enabled, so a click that lands just before the
        // button disables cannot start a second send or send blank text.
        Button(
            onClick = {
                if (title.isNotBlank() && body.isNotBlank() && !sending) {
                    sending = true
                    // sending is reset whether the send succeeds or fails. The fields are cleared
                    // only on success, so after a failure the admin can retry without retyping.
                    vm.broadcast(title, body) { ok ->
                        sending = false
                        status = if (ok) "پیام همگانی ارسال شد ✅" else "ارسال نشد (دسترسی یا شبکه)"
                        if (ok) { title = ""; body = "" }
                    }
                }
            },
            enabled = !sending && title.isNotBlank() && body.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White),
        ) {
            // While a send is pending, the label changes along with the disabled state, so the
            // admin can see the request is still running.
            Text(if (sending) "در حال ارسال…" else "ارسال به همه", fontSize = 14.sp, fontWeight = FontWeight(600))
        }
        status?.let {
            Spacer(Modifier.height(8.dp))
            // The colour is picked by looking for the check mark in the message, so only the
            // success text set above is shown in the ok colour.
            Text(it, color = if (it.contains("✅")) p.ok else p.danger, fontSize = 12.5.sp)
        }
        // A bottom gap so the result line and button are not flush with the end of the scrolling
        // column.
        Spacer(Modifier.height(40.dp))
    }
}

/** کلیدهای آمار را خواناتر نمایش می‌دهد (snake_case → با فاصله). */
private fun prettyKey(k: String) = k.replace('_', ' ')
