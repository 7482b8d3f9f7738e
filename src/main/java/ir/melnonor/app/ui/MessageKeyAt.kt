package ir.melnonor.app.ui

import ir.melnonor.app.data.Msg

/** Maps an item index to the key computed for that item. */
internal class MessageKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Msg>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
