package ir.melnonor.app.ui

import ir.melnonor.app.data.Msg

/** Orders messages by their createdAt string; a missing value sorts as empty. */
internal class CreatedAtComparator : Comparator<Msg> {
    override fun compare(a: Msg, b: Msg): Int {
        val ca = a.createdAt.orEmpty()
        val cb = b.createdAt.orEmpty()
        // Compares raw text, so order follows time only if all values share one format.
        return compareValues(ca, cb)
    }
}
