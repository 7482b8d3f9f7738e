package ir.melnonor.app.data

/** Carries the HTTP status and body of a failed response; the message holds at most 160 chars of the body. */
class RestError(val code: Int, val body: String) : Exception("HTTP $code: ${body.take(160)}")
