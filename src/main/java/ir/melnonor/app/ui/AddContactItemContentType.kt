/*
 * Adapts a per-user content-type function into an index-based lookup over items.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.FoundUser

private fun AddContactItemContentType(
    items: List<FoundUser>,
    contentType: (FoundUser) -> Any?,
): (Int) -> Any? = { i -> contentType(items[i]) }
