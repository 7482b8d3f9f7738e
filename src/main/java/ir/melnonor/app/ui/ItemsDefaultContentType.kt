package ir.melnonor.app.ui

/** Default content type for LazyListScope.items: null for every item. */
internal object ItemsDefaultContentType : (Any?) -> Any? {
  /**
   * Returning null gives every item the same, shared content type.
   */
  override fun invoke(item: Any?): Any? = null
}
