package ir.melnonor.app.ui

/** Looks up an item's content type by its index. */
internal class ChatItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
