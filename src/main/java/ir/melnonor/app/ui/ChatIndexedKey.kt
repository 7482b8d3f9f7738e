/*
 * Turns an index into a key via key(index, item at index).
 */
package ir.melnonor.app.ui

class ChatIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
