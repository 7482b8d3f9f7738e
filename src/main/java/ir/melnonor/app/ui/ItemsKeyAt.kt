package ir.melnonor.app.ui

/** Maps an index to the key of the item at that index. */
internal class ItemsKeyAt<T>(
  private val key: (Any?) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException unless index is within 0 until items.size.
   */
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
