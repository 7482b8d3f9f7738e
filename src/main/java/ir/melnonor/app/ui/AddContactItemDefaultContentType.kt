/*
 * Default content type gives null for every item, so all items share one type.
 */
package ir.melnonor.app.ui

internal val AddContactItemDefaultContentType: (Any?) -> Any? = { null }
