/*
 * Turns failed HTTP responses and thrown exceptions into error data. errorFromHttp and
 * errorFromThrowable build an ErrorDto, while errorDataFromThrowable returns a (code, message)
 * pair. A blank message falls back to a default text or to the throwable's toString().
 */
package ir.melderel.billingclient.network

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import okhttp3.Response

fun errorFromHttp(response: Response): ErrorDto {
  var message = response.message.trim()
  // For example, code 404 with message "Not Found" gives "HTTP 404: Not Found", and a blank
  // message gives just "HTTP 404".
  message =
    if (message.isNotEmpty()) {
      "HTTP ${response.code}: $message"
    } else {
      "HTTP ${response.code}"
    }
  return ErrorDto(httpStatusCode = response.code, message = message)
}

fun errorFromThrowable(throwable: Throwable): ErrorDto {
  val name =
    if (throwable is InvalidJsonResponseException) {
      throwable.message?.trim()?.takeIf { it.isNotEmpty() } ?: "Invalid JSON response"
    } else {
      throwable.toString()
    }
  // Status 0 marks a failure with no HTTP response, and a non-blank throwable message takes
  // priority over the fallback name.
  return ErrorDto(
    httpStatusCode = 0,
    message = throwable.message?.trim()?.takeIf { it.isNotEmpty() } ?: name,
  )
}

fun errorDataFromThrowable(throwable: Throwable): Pair<Int, String> {
  if (throwable is InvalidJsonResponseException) {
    val msg = throwable.message?.trim()?.takeIf { it.isNotEmpty() } ?: "Invalid JSON response"
    return INVALID_JSON_RESPONSE_CODE to msg
  }

  // An HttpException keeps the server's status code, so a 500 is reported as 500 rather than as
  // the unknown-exception code.
  if (throwable is HttpException) {
    val msg =
      throwable.error.message.trim().takeIf { it.isNotEmpty() } ?: throwable.toString()
    return throwable.error.httpStatusCode to msg
  }

  val msg = throwable.message?.trim()?.takeIf { it.isNotEmpty() } ?: throwable.toString()
  return UNKNOWN_EXCEPTION_CODE to msg
}

/**
 * These sentinel codes are negative, so they cannot collide with real HTTP status codes.
 */
private const val INVALID_JSON_RESPONSE_CODE = -1300
private const val UNKNOWN_EXCEPTION_CODE = -1301
