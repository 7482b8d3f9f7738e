package ir.melnonor.app.ui

/** Default item content type: none. */
internal object ChatItemsNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}
