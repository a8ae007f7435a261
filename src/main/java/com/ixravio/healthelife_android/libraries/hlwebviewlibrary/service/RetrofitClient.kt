package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import android.os.Handler
import android.os.Looper
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.Executor

/**
 * Retrofit instances for one base URL whose every request carries the given headers.
 */
object RetrofitClient {

    /**
     * Each client is built from this one, so all of them share its connection pool and threads.
     */
    private val baseClient = OkHttpClient()

    /** Answers arrive on the main thread, as on a device (on a plain JVM Retrofit would use OkHttp's threads). */
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    @JvmStatic
    fun getRetrofitInstance(baseUrl: String, headers: Map<String, String>): Retrofit =
        build(baseUrl, headers, null)

    /** As [getRetrofitInstance], and every request sends [body] as its JSON body. */
    @JvmStatic
    fun getRetrofitInstanceForBody(baseUrl: String, headers: Map<String, String>, body: Map<String, Any?>): Retrofit =
        build(baseUrl, headers, body)

    private fun build(baseUrl: String, headers: Map<String, String>, body: Map<String, Any?>?): Retrofit {
        val client = baseClient.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // header() replaces a header of the same name instead of adding a second one.
            headers.forEach { (name, value) -> request.header(name, value) }
            if (body != null) {
                // Replaces whatever body the call had and keeps the call's method.
                request.method(chain.request().method, gson.toJson(body).toRequestBody("application/json".toMediaType()))
            }
            chain.proceed(request.build())
        }.build()
        // Retrofit resolves relative paths against a base URL only when it ends with "/".
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .callbackExecutor(mainThread)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
}
