/*
 * Marks message m as selected by writing it into the shared state.
 */
package ir.melnonor.app.ui

import androidx.compose.runtime.MutableState

import ir.melnonor.app.data.Msg

internal class SelectMessageAction(
    private val m: Msg, private val selected: MutableState<Msg?>,
) : () -> Unit {
    override fun invoke() { selected.value = m }
}
