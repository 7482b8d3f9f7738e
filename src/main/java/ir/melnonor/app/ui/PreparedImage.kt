package ir.melnonor.app.ui

import java.io.File

/** Image file prepared for upload, with its size and MIME type. */
data class PreparedImage(
    val file: File,
    val w: Int,
    val h: Int,
    val mime: String,
    val name: String = "",
)
