package com.example.itmda.network

import android.content.Context
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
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
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = Constants.BASE_URL_V1
) {

    /**
     * Unknown server fields are ignored so extra response keys don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    val httpClient = HttpClient(Android) {
        // 1. Configure Timeouts
        install(HttpTimeout) {
            requestTimeoutMillis = Constants.REQUEST_TIMEOUT_MILLIS
            connectTimeoutMillis = Constants.CONNECT_TIMEOUT_MILLIS
            socketTimeoutMillis = Constants.SOCKET_TIMEOUT_MILLIS
        }

        // 2. Configure Content Negotiation for JSON
        install(ContentNegotiation) { json(json) }

        // 3. Configure Logging
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    Log.d("KtorClient", message)
                }
            }
            level = LogLevel.BODY
        }

        // 4. Configure Request Configuration
        defaultRequest {
            // Relative paths such as "auth/google" resolve against this; if the base lacks a
            // trailing slash, its last path segment is replaced.
            url(baseUrl)
            contentType(ContentType.Application.Json)
            // Runs on every request, so a token saved after the client is built is still sent; a
            // null or empty token sends no Authorization header.
            val token = tokenProvider()
            if (!token.isNullOrEmpty()) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }

        // 5. Configure Global Error Handling
        HttpResponseValidator {
            handleResponseExceptionWithRequest { exception, _ ->
                when (val socketTimeout = exception as? SocketTimeoutException) {
                    is SocketTimeoutException -> throw socketTimeout
                }
            }
        }
    }


    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully assigned instance.
         */
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking: the lock is taken only on first use, and the second null
            // check inside it keeps two threads from each building a client.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    // ==================== Authentication Endpoints ====================

    /**
     * POST auth/google
     * Authenticate with Google Sign-In
     */
    suspend fun googleAuth(request: GoogleAuthRequest): NetworkResult<AuthResponse> {
        return try {
            val response: HttpResponse = httpClient.post("auth/google") {
                setBody(request)
            }

            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<AuthResponse>())
            } else {
                // Prefers the server's message; otherwise falls back to the status, e.g.
                // "Authentication failed (401)".
                val errorMessage = parseErrorMessage(response)
                NetworkResult.Error(
                    errorMessage ?: "Authentication failed (${response.status.value})",
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: e.message,
                e.response.status.value
            )
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                e.response.status.value
            )
        } catch (e: ConnectException) {
            // No response exists here, so the status code is null.
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            // Any other failure is passed through unmapped for the caller to handle.
            NetworkResult.Exception(e)
        }
    }

}
