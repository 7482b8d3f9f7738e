package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.LocalPalette

// Shares the invite text through the system chooser; failures are ignored.
private fun sendRoomInvite(scope: LazyItemScope, context: Context) {
    // If startActivity throws, for example ActivityNotFoundException when nothing can handle the
    // intent, runCatching discards the error and no invite is sent.
    runCatching {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "\u0628\u0647 \u0631\u06cc\u062a\u0646\u062c\u0631 \u0628\u067e\u06cc\u0648\u0646\u062f \u2014 \u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646 \u0627\u06cc\u0631\u0627\u0646\u06cc:\nhttps://app.example"
        )
        // The chooser asks the user to pick a target each time instead of reusing a default share
        // app.
        context.startActivity(Intent.createChooser(intent, "\u062f\u0639\u0648\u062a \u062f\u0648\u0633\u062a\u0627\u0646"))
    }
}

@Composable
private fun FieldBox(
    label: String,
    value: String,
    maxLength: Int,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit
) {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Tg.surface(palette), shape = RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(label, color = palette.muted, fontSize = 11.sp)

        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            singleLine = singleLine,
            textStyle = TextStyle(
                color = palette.text,
                fontSize = 15.sp
            ),
            cursorBrush = SolidColor(palette.accent),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
        )

        // Character counter, shown for multi-line fields only
        if (!singleLine) {
            Text(
                text = "$maxLength/${value.length}",
                color = palette.faint,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}

/**
 * Reading value during composition makes the caller recompose whenever the list changes.
 */
private fun readChatRows(state: State<List<ChatRow>>): List<ChatRow> {
    return state.value
}

private fun setRoomName(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoomSubject(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoomDescription(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The whole set is replaced, so callers add or remove a member by passing a new set.
 */
fun setSelectedMembers(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

fun setRoomImage(state: MutableState<PreparedImage>, image: PreparedImage) {
    state.value = image
}

fun setRoomLink(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setContactQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFoundUsers(state: MutableState<List<FoundUser>>, list: List<FoundUser>) {
    state.value = list
}

fun setContactNote(state: MutableState<String>, s: String) {
    state.value = s
}
