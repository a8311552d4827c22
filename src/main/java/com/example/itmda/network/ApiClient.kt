package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = "https://api.backend.example/"
) {

    companion object {
        @Volatile private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked under the lock so only one client is built; the context is used only
            // on the first call.
            return instance ?: synchronized(this) {
                val tm = TokenManager.getInstance(context)
                instance ?: ApiClient(
                    tokenProvider = tm::getToken
                ).also { instance = it }
            }
        }
    }

    private val json = Json {
        // Extra server fields are skipped rather than failing decoding.
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    val httpClient = HttpClient(Android) {
        // Non-2xx responses throw instead of being returned.
        expectSuccess = true

        install(ContentNegotiation) {
            json(json)
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 15000
            connectTimeoutMillis = 10000
            socketTimeoutMillis = 15000
        }

        // This block runs for every request, so each call reads the current token and a changed
        // token applies without rebuilding the client.
        defaultRequest {
            url(baseUrl)
            contentType(ContentType.Application.Json)
            // Only send the bearer header when a non-blank token is available
            tokenProvider()?.takeIf { it.isNotBlank() }?.let { token ->
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    }

}
