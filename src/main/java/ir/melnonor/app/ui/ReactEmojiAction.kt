/*
 * Sends the chosen emoji as a reaction to message m.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.Msg

internal class ReactEmojiAction(private val vm: MainViewModel, private val m: Msg) : (String) -> Unit {
    override fun invoke(emoji: String) { vm.react(m.id, emoji) }
}
