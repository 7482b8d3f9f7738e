package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow

// Maps a list index to the key of the item at that index.
internal class ContactsSecondItemsKey(private val key: (ChatRow) -> Any, private val items: List<ChatRow>) : (Int) -> Any {
    /**
     * Keys must be unique within items; an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
