/*
 * Rewrites each outgoing request with two fixed headers, replacing any earlier values, then passes
 * it on down the chain.
 */
package app.http

import okhttp3.Interceptor
import okhttp3.Response

/** Marks every request as the app's JSON client. */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-Client-Type", "ANDROID")
            .build()
    )
}
