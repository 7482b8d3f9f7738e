/*
 * Holds one OkHttpClient with default settings for the whole process. It is created lazily on the
 * first get() call and reused by every later call.
 */
package ir.melderel.billingclient.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object OkHttpClientProvider {

  private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

  fun get(): OkHttpClient {
    return okHttpClient
  }

  private fun provideHttpLoggingInterceptor(): HttpLoggingInterceptor {
    return HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
  }
}
