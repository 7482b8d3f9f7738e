/*
 * Writes tagged Logcat messages and keeps a bounded, timestamped in-memory trail of them that
 * diagnostics returns as one string. configure sets the tag, an on/off switch and debug mode.
 * Verbose and debug output reach Logcat only in debug mode, while info and higher levels always do
 * when logging is enabled. Every level except verbose appends to the trail, which keeps only the
 * newest 200 entries, and clearDiagnostics empties it.
 */
package ir.melderel.billingclient.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    private const val DEFAULT_TAG = "MelderelBillingSDK"
    private const val MAX_LOGS = 200

    @Volatile
    private var isDebug = false

    @Volatile
    private var enabled = true

    @Volatile
    private var logTag = DEFAULT_TAG

    /**
     * Every read and write synchronizes on this list itself, so logging from several threads
     * cannot corrupt it.
     */
    private val reportStackTrace = mutableListOf<String>()

    @JvmStatic
    @JvmOverloads
    fun configure(
        isDebug: Boolean,
        logTag: String = DEFAULT_TAG,
        enabled: Boolean = true,
    ) {
        this.isDebug = isDebug
        this.enabled = enabled
        this.logTag = logTag
    }

    @JvmStatic
    fun clearDiagnostics() {
        synchronized(reportStackTrace) { reportStackTrace.clear() }
    }

    @JvmStatic
    fun v(message: () -> String) {
        // The message lambda runs only when logging is enabled, so disabled logging skips building
        // the string.
        if (!enabled) return
        val msg = message()
        // Verbose output is never added to the trail, unlike every other level.
        if (isDebug) Log.v(logTag, msg)
    }

    @JvmStatic
    fun v(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (!enabled) return
        val msg = message()
        if (isDebug) Log.v(logTag, msg, throwable)
    }

    @JvmStatic
    fun d(message: () -> String) {
        if (!enabled) return
        val msg = message()
        if (isDebug) Log.d(logTag, msg)
        // Debug messages enter the trail even when isDebug is false, so they show in diagnostics
        // without reaching Logcat.
        addTrace(msg)
    }

    @JvmStatic
    fun d(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (!enabled) return
        val msg = message()
        if (isDebug) Log.d(logTag, msg, throwable)
        addTrace(msg with throwable)
    }

    @JvmStatic
    fun i(message: () -> String) {
        if (!enabled) return
        val msg = message()
        Log.i(logTag, msg)
        addTrace(msg)
    }

    @JvmStatic
    fun i(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (!enabled) return
        val msg = message()
        Log.i(logTag, msg, throwable)
        addTrace(msg with throwable)
    }

    @JvmStatic
    fun w(message: () -> String) {
        if (!enabled) return
        val msg = message()
        Log.w(logTag, msg)
        addTrace(msg)
    }

    @JvmStatic
    fun w(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (!enabled) return
        val msg = message()
        Log.w(logTag, msg, throwable)
        addTrace(msg with throwable)
    }

    @JvmStatic
    fun e(message: () -> String) {
        if (!enabled) return
        val msg = message()
        Log.e(logTag, msg)
        addTrace(msg)
    }

    @JvmStatic
    fun e(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (!enabled) return
        val msg = message()
        Log.e(logTag, msg, throwable)
        addTrace(msg with throwable)
    }

    @JvmStatic
    fun wtf(message: () -> String) {
        if (!enabled) return
        val msg = message()
        Log.wtf(logTag, msg)
        addTrace(msg)
    }

    @JvmStatic
    fun wtf(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (!enabled) return
        val msg = message()
        Log.wtf(logTag, msg, throwable)
        addTrace(msg with throwable)
    }

    val diagnostics: String
        get() = synchronized(reportStackTrace) {
            // Entries come out oldest first, one per line; entries that carry a throwable span
            // several lines because of their stack traces.
            reportStackTrace.toList().joinToString("\n")
        }

    private fun addTrace(message: String) {
        synchronized(reportStackTrace) {
            // A new formatter is built on each call, since SimpleDateFormat is not thread-safe; it
            // gives a two-digit year and second precision in the default time zone.
            val dateTimeNow = SimpleDateFormat(
                "yy-MM-dd HH:mm:ss",
                Locale.US
            ).format(Date())
            reportStackTrace.add("$dateTimeNow: $message")
            // One removal is enough because each call adds exactly one entry: the 201st add drops
            // the oldest and leaves 200.
            if (reportStackTrace.size > MAX_LOGS) {
                reportStackTrace.removeFirstOrNull()
            }
        }
    }

    /**
     * Appends the full stack trace, causes included, after a colon and a space.
     */
    private infix fun String.with(throwable: Throwable) =
        this + ": " + throwable.stackTraceToString()

}
