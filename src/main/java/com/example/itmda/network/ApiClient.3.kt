package com.example.itmda.network

import android.content.Context
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = AppConfig.BASE_URL
) {

    val httpClient: HttpClient = HttpClient(Android) {

        // JSON serialization/deserialization
        install(ContentNegotiation) {
            json(Json {
                // Extra fields from the server do not fail decoding.
                ignoreUnknownKeys = true
                isLenient = true
            })
        }

        // Logging
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    Log.d("ApiClient", message)
                }
            }
            level = LogLevel.BODY
            // Paths containing "auth/", such as auth/login, are left out of the log, so login
            // bodies are not written to logcat at BODY level.
            filter { request -> !request.url.encodedPath.contains("auth/") }
        }

        // Auth with JWT Bearer token + auto refresh on 401
        install(Auth) {
            bearer {
                loadTokens {
                    val token = tokenProvider()
                    // The same string fills both the access and the refresh slot. A null token
                    // means requests go out without an Authorization header.
                    token?.let { BearerTokens(it, it) }
                }

                // Ktor calls this after a 401. It reads the same provider again, so a retry
                // happens only if the stored token has changed. When it returns null, the 401
                // response is passed back to the caller.
                refreshTokens {
                    val newToken = tokenProvider()
                    newToken?.let { BearerTokens(it, it) }
                }
            }
        }

        // Timeouts
        install(HttpTimeout) {
            requestTimeoutMillis = AppConfig.REQUEST_TIMEOUT_MS
            connectTimeoutMillis = AppConfig.CONNECT_TIMEOUT_MS
            socketTimeoutMillis = AppConfig.SOCKET_TIMEOUT_MS
        }

        // Default request
        install(DefaultRequest) {
            // Relative paths like "auth/login" resolve against this URL. It needs a trailing "/"
            // or its last path segment is replaced.
            url(baseUrl)
            contentType(ContentType.Application.Json)
        }

        // Response validation
        expectSuccess = false
    }

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The second check stops two threads from both creating one. The context is used only
            // on the first call.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    // === Auth API ===

    /**
     * Sends the login request to auth/login.
     * Returns the AuthResponse on success.
     */
    suspend fun login(request: LoginRequest): NetworkResult<AuthResponse> {
        return try {
            val response = httpClient.post("auth/login") {
                setBody(request)
            }

            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<AuthResponse>())
            } else {
                val errorBody = parseErrorMessage(response)
                // Falls back to a message with the status code, e.g. "Authentication failed
                // (401)".
                NetworkResult.Error(
                    message = errorBody ?: "Authentication failed (${response.status.value})",
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errorBody ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val errorBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errorBody ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
            )
        } catch (e: ConnectException) {
            // No response was received, so there is no HTTP code.
            NetworkResult.Error(message = "Unable to connect to server. Check your internet connection.", code = null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error(message = "Connection timed out. Please check your connection and try again.", code = null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

}
