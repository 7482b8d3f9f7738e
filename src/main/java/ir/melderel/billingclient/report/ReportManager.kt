/*
 * Sends SDK error reports to a remote service, gated by a config fetched at startup. init must run
 * first: it builds the report service from the package, app and SDK versions, reads the market
 * app's version, and replaces the default config when initReport succeeds. reportErrorIfNeeded
 * drops calls made before init and calls with codes -1005 or 0. It then applies the enable, URL,
 * sampling and level checks before sending the ids, device details and optional diagnostics.
 */
package ir.melderel.billingclient.report

import android.content.Context
import android.os.Build
import ir.melderel.billingclient.IabHelper
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.DeviceInfo
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.report.service.ReportServices
import ir.melderel.billingclient.report.service.ReportServicesImpl
import ir.melderel.billingclient.utils.GoogleAdIdUtil
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.NO_APP_VERSION_CODE
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.random.Random

internal object ReportManager {
  /**
   * Only init sets this, and its isInitialized check is how a report call made before init is
   * detected.
   */
  private lateinit var reportService: ReportServices
  /**
   * Volatile so the value written by the initReport callback is seen by threads that report later.
   * Until that value arrives, DEFAULT decides every check.
   */
  @Volatile private var reportConfig: InitReportResponse = InitReportResponse.DEFAULT
  private var marketVersion: Int = NO_APP_VERSION_CODE

  @JvmStatic
  fun init(context: Context, marketId: String) {
    GoogleAdIdUtil.initAdId(context)

    val packageName = context.packageName
    val appVersion = context.getAppVersionCodeSafe().toString()
    val sdkVersion = IabHelper.SDK_VERSION.toString()
    reportService = ReportServicesImpl(packageName, appVersion, sdkVersion)
    // Version of the marketId package, not the host app; it is sent as melderelVersion in reports.
    marketVersion = context.getAppVersionCodeSafe(marketId)
    Logger.i { "reportService initialization started" }
    // On failure reportConfig is left unchanged, so reports keep following the config already in
    // place.
    reportService.initReport(
      onSuccess = {
        Logger.i { "reportService is initialized" }
        reportConfig = it
      },
      onFailure = { Logger.e { "reportService initializing failed: $it" } },
    )
  }

  /**
   * JvmOverloads gives Java callers overloads that leave out the trailing defaults sessionId,
   * baseUrl and logLevel.
   */
  @JvmStatic
  @JvmOverloads
  fun reportErrorIfNeeded(
    scenario: Scenario,
    method: Method,
    errorCode: Int,
    errorMessage: String,
    sessionId: String? = null,
    baseUrl: String? = null,
    logLevel: LogLevel = LogLevel.ERROR,
  ) {
    // Without this guard, reading the lateinit reportService would throw.
    if (!::reportService.isInitialized) {
      Logger.e { "reportError() called before init()." }
      return
    }
    // These error codes are never reported
    if (errorCode == -1005 || errorCode == 0) {
      Logger.v { "reportError() called with errorCode=$errorCode, no need to report" }
      return
    }
    Logger.i { "reporting an error to SPIX..." }

    Logger.v {
      "reportError() called with scenario=$scenario, method=$method, errorCode=$errorCode, message=$errorMessage"
    }

    if (!shouldProceedReport(logLevel)) {
      Logger.i { "reportError() skipped" }
      return
    }

    val deviceInfo =
      DeviceInfo(
        advertisingId = GoogleAdIdUtil.adId,
        androidId = "android_id",
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        androidApiVersion = Build.VERSION.SDK_INT,
      )

    // reportUrl and includeStackTrace come from whichever config is current when the report is
    // sent.
    reportService.reportSdkError(
      reportUrl = reportConfig.reportUrl,
      installId = IdManager.installId,
      webSessionId = sessionId,
      request =
        ReportSdkErrorRequest(
          melderelVersion = marketVersion,
          scenario = scenario,
          method = method,
          errorCode = errorCode,
          message = errorMessage,
          sdkSessionId = IdManager.sdkSessionId,
          host = baseUrl,
          device = deviceInfo,
          stackTrace = if (reportConfig.includeStackTrace) Logger.diagnostics else null,
        ),
      onSuccess = { Logger.i { "reportError success" } },
      onFailure = { Logger.e { "reportError failed: $it" } },
    )
  }

  // Reports only when enabled, the URL is valid, the sample hits and the level is high enough
  private fun shouldProceedReport(logLevel: LogLevel): Boolean {
    // Random.nextInt(0, 100) yields 0..99, so a sample rate of 25 passes about a quarter of calls,
    // 0 passes none, and 100 passes all.
    return reportConfig.reportEnabled &&
      reportConfig.reportUrl.toHttpUrlOrNull() != null &&
      Random.nextInt(0, 100) < reportConfig.reportSampleRate &&
      logLevel >= reportConfig.reportLogLevel
  }
}
