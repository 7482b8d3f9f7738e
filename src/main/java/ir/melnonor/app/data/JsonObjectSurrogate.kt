package ir.melnonor.app.data

import kotlinx.serialization.Serializable

/** Stands in for a JSON object whose fields are not read (e.g. user_metadata). */
@Serializable
class JsonObjectSurrogate
