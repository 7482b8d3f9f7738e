package ir.melnonor.app.ui

/** Looks up an item's key by its index. */
internal class ChatItemsIndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be unique, because Compose keeps each item's state by its key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
