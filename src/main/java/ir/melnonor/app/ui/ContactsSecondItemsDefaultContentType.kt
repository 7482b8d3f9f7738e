package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow

// Default content type: every item has none.
internal class ContactsSecondItemsDefaultContentType : (ChatRow) -> Any? {
    /**
     * Null for every chat puts all rows under one content type.
     */
    override fun invoke(it: ChatRow) = null
}
