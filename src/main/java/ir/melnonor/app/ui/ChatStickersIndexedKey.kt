package ir.melnonor.app.ui

/** Looks up an item's key by its index. */
internal class ChatTagsIndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Each tag's key must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
