/*
 * Turns a per-user key function into an index lookup; an out-of-range index throws.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.FoundUser

private fun AddContactItemKey(items: List<FoundUser>, key: (FoundUser) -> Any): (Int) -> Any = { i -> key(items[i]) }
