/*
 * Names the two tick variants, blue and gold.
 */
package ir.melnonor.app.ui

enum class TickKind { Blue, Gold }
