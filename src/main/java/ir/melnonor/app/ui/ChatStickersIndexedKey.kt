package ir.melnonor.app.ui

/** Looks up an item's key by its index. */
internal class ChatStickersIndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Each sticker's key must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
