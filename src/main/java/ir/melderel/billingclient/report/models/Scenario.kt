/*
 * Context in which a reported error arose, serialized by Gson as PascalCase strings, so RECEIVER
 * becomes "Receiver".
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

enum class Scenario {
    @SerializedName("IPC")
    IPC,
    @SerializedName("Receiver")
    RECEIVER,
    @SerializedName("Web")
    WEB,
    @SerializedName("Unknown")
    UNKNOWN
}
