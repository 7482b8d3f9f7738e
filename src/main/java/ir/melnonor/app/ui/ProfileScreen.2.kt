package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ir.melnonor.app.ui.theme.Palette

// Profile menu shown in a dialog; every entry closes the dialog before acting.
@Composable
private fun ProfileMenuList(
    shareLink: String,
    context: Context,
    palette: Palette,
    onEditProfile: () -> Unit,
    onSettings: () -> Unit,
    showEdit: MutableState<Boolean>,
) {
    // Tapping outside or pressing back only clears the flag; no menu callback runs.
    Dialog(onDismissRequest = { showEdit.value = false }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Tg.surface(palette), RoundedCornerShape(20.dp))
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each entry clears showEdit before its action, so the menu is already closed when the
            // next screen or chooser appears.
            ProfileMenu(Icons.Filled.Edit, "ویرایش پروفایل") {
                showEdit.value = false
                onEditProfile()
            }
            ProfileMenu(Icons.Filled.Share, "اشتراک لینک پروفایل") {
                showEdit.value = false
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareLink)
                }
                // The chooser is always shown, even when one app is the default for sharing plain
                // text.
                context.startActivity(Intent.createChooser(send, null))
            }
            ProfileMenu(Icons.Filled.Settings, "تنظیمات") {
                showEdit.value = false
                onSettings()
            }
            ProfileMenu(Icons.Filled.Language, "زبان") {
                showEdit.value = false
                onSettings()
            }
        }
    }
}

// Text post composer: publishes the trimmed text and reports the result message.
@Composable
private fun NewPostSheetContent(
    vm: MainViewModel,
    palette: Palette,
    postText: MutableState<String>,
    postResult: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = { sheetOpen.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    if (postText.value.isNotBlank()) {
                        // The callback reports null on success, which becomes the fixed
                        // confirmation text; any other value is shown as the message.
                        vm.addPost(null, "", postText.value.trim()) { result ->
                            postResult.value = result ?: "پست منتشر شد"
                        }
                        // Closes straight away, without waiting for the callback, so postResult
                        // may be filled after the dialog is gone.
                        sheetOpen.value = false
                    }
                },
            ) {
                Text("انتشار", color = palette.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = { sheetOpen.value = false }) {
                Text("لغو", color = palette.muted)
            }
        },
        title = { Text("پست متنی", color = palette.text) },
        text = {
            OutlinedTextField(
                value = postText.value,
                onValueChange = { postText.value = it },
                placeholder = { Text("چی می‌خواهی بگویی؟", color = palette.faint) },
                minLines = 3,
            )
        },
    )
}
