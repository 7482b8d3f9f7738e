/*
 * Constants shared by the network code: the JSON media type and the names of the custom headers
 * for install id, app package, app version, SDK session and SDK version.
 */
package ir.melderel.billingclient.network

import okhttp3.MediaType.Companion.toMediaType

val JSON_MEDIA_TYPE = "application/json".toMediaType()

const val HEADER_INSTALL_ID = "X-INSTALL-ID"

const val HEADER_APP_PACKAGE = "X-APP-PACKAGE"

const val HEADER_APP_VERSION = "X-APP-VERSION"

const val HEADER_SESSION_ID = "X-SDK-SESSION-ID"

const val HEADER_SDK_VERSION = "X-SDK-VERSION"
