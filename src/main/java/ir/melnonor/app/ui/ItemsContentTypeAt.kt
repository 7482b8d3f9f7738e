package ir.melnonor.app.ui

/** Maps an index to the content type of the item at that index. */
internal class ItemsContentTypeAt<T>(
  private val contentType: (Any?) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * Reads the list passed at construction, so indices must match that list.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
