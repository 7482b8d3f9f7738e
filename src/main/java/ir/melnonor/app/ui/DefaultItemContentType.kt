package ir.melnonor.app.ui

// Default per-item content type: none.
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
