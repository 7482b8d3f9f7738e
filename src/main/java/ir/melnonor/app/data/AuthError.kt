/*
 * Wraps an AuthResponse as an exception whose message is errorDescription, else msg, else "auth
 * error".
 */
package ir.melnonor.app.data

class AuthError(val auth: AuthResponse) : Exception(auth.errorDescription ?: auth.msg ?: "auth error")
