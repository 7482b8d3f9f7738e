package ir.melnonor.app.ui

import ir.melnonor.app.data.Msg

/** Every item has a null content type. */
internal class MessageContentTypeAt(private val items: List<Msg>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items before null returns.
        items[index]
        return null
    }
}
