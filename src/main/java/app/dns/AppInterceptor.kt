package app.dns

import okhttp3.Interceptor
import okhttp3.Response

/** The shared client's interceptor (kind 0); it passes each request through unchanged. */
class AppInterceptor(private val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
