/*
 * Fetches the advertising ID on a background IO coroutine and publishes it in a volatile field.
 * The field reads as empty until the fetch finishes, and again if the fetch fails.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object GoogleAdIdUtil {
    @Volatile
    var adId: String = ""
        private set

    fun initAdId(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // A null id from the provider is stored as empty too.
                adId = adInfo.id.orEmpty()

                Logger.i { "adId initiated: $adId" }
            } catch (e: Throwable) {
                Logger.e { "adId initialization failed: $e" }
                adId = ""
            }
        }
    }
}
