/*
 * Exception that wraps an ErrorDto and uses the DTO's message as its own.
 */
package ir.melderel.billingclient.network.models

class HttpException(val error: ErrorDto) : Exception(error.message)
