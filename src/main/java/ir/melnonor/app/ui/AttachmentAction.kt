/*
 * When invoked, asks the view model to open the attachment of message m using ctx.
 */
package ir.melnonor.app.ui

import android.content.Context

import ir.melnonor.app.data.Msg

internal class AttachmentAction(
    private val vm: MainViewModel, private val ctx: Context, private val m: Msg,
) : () -> Unit {
    override fun invoke() { vm.openAttachment(ctx, m) }
}
