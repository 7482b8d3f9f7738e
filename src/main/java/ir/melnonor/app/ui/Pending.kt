/*
 * A record of a local file with its name, size, mime, kind, dimensions that default to zero,
 * progress and caption.
 */
package ir.melnonor.app.ui

import java.io.File

data class Pending(
    val id: String = "pending",
    val kind: String,
    val file: File,
    val name: String,
    val size: Long,
    val mime: String,
    val width: Int = 0,
    val height: Int = 0,
    val progress: Float = 0f,
    val caption: String? = null
)
