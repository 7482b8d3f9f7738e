/*
 * Reads an installed package's version code through PackageManager, choosing the query form and
 * the version field by SDK level. Safe wrappers return NO_APP_VERSION_CODE instead of throwing. A
 * separate extension maps the runtime type of an IAB, or null, to a Scenario.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.util.BroadcastIAB
import ir.melderel.billingclient.util.IAB
import ir.melderel.billingclient.util.ServiceIAB
import ir.melderel.billingclient.util.WebIAB

/**
 * Returned by the safe lookups whenever getAppVersionCode throws for any reason, not only when the
 * package is missing.
 */
internal const val NO_APP_VERSION_CODE = -1

fun Context.getAppVersionCodeSafe(): Int {
    return getAppVersionCodeSafe(packageName)
}

fun Context.getAppVersionCodeSafe(packageName: String): Int {
    // runCatching catches every exception from the lookup, so a failure on any SDK branch
    // collapses to -1.
    return kotlin.runCatching { getAppVersionCode(packageName) }.getOrDefault(NO_APP_VERSION_CODE)
}

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppVersionCode(packageName: String): Int {
    val packageInfo = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            // On API 33 and later the same MATCH_DISABLED_COMPONENTS flag is passed, wrapped in
            // PackageInfoFlags because that overload takes a long.
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS.toLong()),
            )
        }

        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.MATCH_DISABLED_COMPONENTS,
            )
        }

        else -> {
            packageManager.getPackageInfo(
                packageName,
                0,
            )
        }
    }


    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // longVersionCode carries versionCodeMajor in its high 32 bits, and toInt keeps only the
        // low 32, so a major of 1 with versionCode 5 yields 5.
        packageInfo.longVersionCode.toInt()
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode
    }
}

fun IAB?.getScenario(): Scenario {
    // A null receiver reaches else and gives UNKNOWN, as does any IAB subtype not listed.
    return when (this) {
        is ServiceIAB -> Scenario.IPC
        is BroadcastIAB -> Scenario.RECEIVER
        is WebIAB -> Scenario.WEB
        else -> Scenario.UNKNOWN
    }
}
