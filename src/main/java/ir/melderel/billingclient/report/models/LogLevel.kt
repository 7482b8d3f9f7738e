/*
 * Five severities from DEBUG to FATAL; without @SerializedName, Gson uses each constant's own
 * name.
 */
package ir.melderel.billingclient.report.models

enum class LogLevel {
    DEBUG, INFO, WARN, ERROR, FATAL
}
