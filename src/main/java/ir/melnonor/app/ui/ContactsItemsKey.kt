package ir.melnonor.app.ui

import ir.melnonor.app.data.FoundUser

// Maps a list index to the key of the item at that index.
internal class ContactsItemsKey(private val key: (FoundUser) -> Any, private val items: List<FoundUser>) : (Int) -> Any {
    /**
     * Keys must be unique within items; an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
