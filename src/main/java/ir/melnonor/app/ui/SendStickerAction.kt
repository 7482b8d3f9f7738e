/*
 * Sends the held emoji as a sticker through the view model, then sets showEmoji to false.
 */
package ir.melnonor.app.ui

import androidx.compose.runtime.MutableState

internal class SendStickerAction(
    private val vm: MainViewModel, private val em: String, private val showEmoji: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { vm.sendSticker(em); showEmoji.value = false }
}
