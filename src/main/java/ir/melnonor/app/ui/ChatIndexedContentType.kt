package ir.melnonor.app.ui

/**
 * Every index gets the same null content type, so any row's layout can be reused for another.
 */
class ChatIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
