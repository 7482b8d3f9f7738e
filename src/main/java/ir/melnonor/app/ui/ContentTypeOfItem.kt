/*
 * Turns a list index into the content type of the member at that index.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.RoomMember

class ContentTypeOfItem(val contentType: Function1<RoomMember,Any?>, val items: List<RoomMember>) : Function1<Int,Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
