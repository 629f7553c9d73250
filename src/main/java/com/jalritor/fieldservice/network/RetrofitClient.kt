/*
 * Keeps one shared Retrofit setup whose base URL, token and current user are Compose state, so UI
 * that reads them updates when they change. configure sets a normalized address and drops the
 * cached service, and the next apiService read builds a service for that address. All services
 * share one OkHttp client, which checks each request URL against localAccessAllowed before logging
 * and sending it.
 */
package com.jalritor.fieldservice.network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    const val DEFAULT_SERVER = "https://203.0.113.10/"

    var baseUrl by mutableStateOf(DEFAULT_SERVER)
    var authToken by mutableStateOf<String?>(null)
    var currentUser by mutableStateOf<LoginUser?>(null)
    /**
     * Allows every URL by default, and each request calls it again.
     */
    var localAccessAllowed: (String) -> Boolean = { true }
    private var service: ApiService? = null

    fun configure(url: String) {
        baseUrl = normalizeServerUrl(url)
        // Clearing the cache makes apiService rebuild against the new baseUrl instead of calling
        // the old server.
        service = null
    }

    /**
     * Builds a new service on each call without caching it.
     */
    fun serviceFor(url: String): ApiService =
        Retrofit.Builder().baseUrl(normalizeServerUrl(url)).client(httpClient)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)

    val apiService: ApiService
        get() = service ?: serviceFor(baseUrl).also { service = it }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .callTimeout(45L, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            if (!localAccessAllowed(chain.request().url.toString()))
                // The IOException reaches the caller as a failed call.
                throw IOException("Allow local server access in MMES before connecting.")
            chain.proceed(chain.request())
        }
        .addInterceptor(loggingInterceptor).build()
}
