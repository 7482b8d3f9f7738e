/*
 * Appends the held emoji to the end of the draft text when invoked.
 */
package ir.melnonor.app.ui

import androidx.compose.runtime.MutableState

internal class AppendEmojiAction(private val em: String, private val draft: MutableState<String>) : () -> Unit {
    override fun invoke() { draft.value = draft.value + em }
}
