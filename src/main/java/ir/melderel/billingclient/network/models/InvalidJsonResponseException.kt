/*
 * Exception for invalid JSON responses, carrying a message and an optional cause.
 */
package ir.melderel.billingclient.network.models

class InvalidJsonResponseException(message: String, cause: Throwable? = null) :
  Exception(message, cause)
