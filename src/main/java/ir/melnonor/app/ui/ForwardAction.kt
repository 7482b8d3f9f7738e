/*
 * Forwards message m to chat c, and shows an error when the callback reports failure.
 */
package ir.melnonor.app.ui

import androidx.compose.runtime.MutableState

import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg

internal class ForwardAction(
    private val vm: MainViewModel, private val m: Msg, private val c: ChatRow,
    private val forwarding: MutableState<Msg?>,
) : () -> Unit {
    override fun invoke() {
        vm.forward(m.id, c.id) { ok ->
            if (!ok) vm.showError("بازارسال ناموفق بود")
        }
        // Cleared at once, before the forward result arrives.
        forwarding.value = null
    }
}
