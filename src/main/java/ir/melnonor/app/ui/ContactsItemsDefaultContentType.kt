package ir.melnonor.app.ui

import ir.melnonor.app.data.FoundUser

// Default content type: every item has none.
internal class ContactsItemsDefaultContentType : (FoundUser) -> Any? {
    /**
     * Null for every user puts all rows under one content type.
     */
    override fun invoke(it: FoundUser) = null
}
