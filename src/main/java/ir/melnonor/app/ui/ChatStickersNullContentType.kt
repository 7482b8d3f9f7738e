package ir.melnonor.app.ui

/** Default item content type: none. */
internal object ChatStickersNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every sticker gives all stickers one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
