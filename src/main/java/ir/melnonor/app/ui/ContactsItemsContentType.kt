package ir.melnonor.app.ui

import ir.melnonor.app.data.FoundUser

// Maps a list index to the content type of the item at that index.
internal class ContactsItemsContentType(
    private val contentType: (FoundUser) -> Any?,
    private val items: List<FoundUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws before contentType is called.
        return contentType(items[index])
    }
}
