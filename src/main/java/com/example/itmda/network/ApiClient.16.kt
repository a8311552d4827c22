package com.example.itmda.network

import android.content.Context
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = ENDPOINTS.BASE_URL
) {
    private val json: Json =
        Json {
            // Extra fields from the server are ignored. With explicitNulls off, null properties
            // are left out when encoding, and missing fields decode as null.
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }

    val httpClient: HttpClient =
        HttpClient(CIO) {
            expectSuccess = false
            install(HttpTimeout) {
                requestTimeoutMillis = NetworkConfig.REQUEST_TIMEOUT_MS
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = NetworkConfig.REQUEST_TIMEOUT_MS
            }
            install(ContentNegotiation) {
                json(json)
            }
            install(Logging) {
                logger =
                    object : Logger {
                        override fun log(message: String) {
                            // Avoid leaking tokens into logs.
                            val redacted =
                                message.replace(
                                    Regex("Bearer\\s+\\S+"),
                                    "Bearer ***"
                                )
                            Log.d("KtorClient", redacted)
                        }
                    }
                // Don't log full request/response bodies (may contain sensitive data)
                level = LogLevel.INFO
            }
            // This block runs for every request, so the token is read fresh each time. A null or
            // blank token means no Authorization header is sent.
            defaultRequest {
                url(baseUrl.trimEnd('/'))
                val token = tokenProvider()?.takeIf { it.isNotBlank() }
                if (token != null) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
        }

    suspend fun resetPassword(request: ResetPasswordRequest): NetworkResult<MessageResponse> =
        try {
            val response = httpClient.post("auth/reset-password") { setBody(request) }
            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<MessageResponse>())
            } else {
                NetworkResult.Error(
                    parseErrorMessage(response) ?: "Authentication failed (${response.status.value})",
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            NetworkResult.Error(parseErrorMessage(e.response) ?: e.message, e.response.status.value)
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }

    // Reads the server's error body; null when it cannot be parsed.
    private suspend fun parseErrorMessage(response: HttpResponse): String? =
        try {
            val error = response.body<ErrorResponse>()
            // Fields are tried in order: message, then error, then details. If all are absent, the
            // caller's fallback text is used.
            error.message ?: error.error ?: error.details
        } catch (e: Exception) {
            null
        }

    /**
     * Error is an expected failure with a message for the user. Exception wraps an unexpected
     * throwable.
     */
    sealed class NetworkResult<out T> {
        data class Success<T>(val data: T) : NetworkResult<T>()

        data class Error(
            val message: String,
            val code: Int? = null
        ) : NetworkResult<Nothing>()

        data class Exception(val exception: Throwable) : NetworkResult<Nothing>()
    }

    @Serializable
    data class ErrorResponse(
        val error: String? = null,
        val message: String? = null,
        val details: String? = null
    )

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking with @Volatile means only one instance is built. The
            // TokenManager from the first caller's context is kept for the life of the process.
            return instance ?: synchronized(this) {
                val tm = TokenManager.getInstance(context)
                instance ?: ApiClient(tokenProvider = { tm.getToken() }).also { instance = it }
            }
        }
    }
}
