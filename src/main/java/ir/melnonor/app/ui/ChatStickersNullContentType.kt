package ir.melnonor.app.ui

/** Default item content type: none. */
internal object ChatTagsNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every tag gives all tags one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
