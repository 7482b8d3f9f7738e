/*
 * Turns an index into a content type from that index's item.
 */
package ir.melnonor.app.ui

class ChatItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
