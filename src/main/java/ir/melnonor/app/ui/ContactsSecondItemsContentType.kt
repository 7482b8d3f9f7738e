package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow

// Maps a list index to the content type of the item at that index.
internal class ContactsSecondItemsContentType(
    private val contentType: (ChatRow) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws before contentType is called.
        return contentType(items[index])
    }
}
