/*
 * Gson model of the device block in a report: each property maps to a JSON key equal to its own
 * name, and all five are non-null.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("advertisingId")
    val advertisingId: String,

    @SerializedName("androidId")
    val androidId: String,

    @SerializedName("manufacturer")
    val manufacturer: String,

    @SerializedName("model")
    val model: String,

    @SerializedName("androidApiVersion")
    val androidApiVersion: Int,
)
