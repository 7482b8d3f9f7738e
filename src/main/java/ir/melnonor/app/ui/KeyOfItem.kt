/*
 * Turns a list index into the key of the member at that index.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.RoomMember

class KeyOfItem(val key: Function1<RoomMember,Any>, val items: List<RoomMember>) : Function1<Int,Any> {
    override fun invoke(index: Int) = key(items[index])
}
