package com.example.itmda.network

import android.content.Context
import com.example.itmda.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String,
    baseUrl: String = BuildConfig.API_BASE_URL
) {

    val httpClient = HttpClient(Android) {

        install(ContentNegotiation) {
            json(
                json = Json {
                    // Lets extra server fields be skipped instead of failing decoding.
                    ignoreUnknownKeys = true
                    isLenient = true
                    // Sends properties that still hold their default values, rather than omitting
                    // them.
                    encodeDefaults = true
                },
                contentType = ContentType.Application.Json
            )
        }

        install(Logging) {
            logger = Logger.SIMPLE
            // Request and response bodies are logged only in debug builds.
            level = if (BuildConfig.DEBUG) LogLevel.BODY else LogLevel.NONE
            // Redacts the bearer token from logged headers, including in debug builds.
            sanitizeHeader { header -> header.equals("Authorization", ignoreCase = true) }
        }

        install(DefaultRequest) {
            url(baseUrl)
            headers {
                append(HttpHeaders.ContentType, ContentType.Application.Json)
                // DefaultRequest runs this block for every request, so the token is read fresh
                // each call. A blank token sends no Authorization header at all.
                tokenProvider().takeIf { it.isNotBlank() }?.let { token ->
                    append(HttpHeaders.Authorization, "Bearer $token")
                }
            }
        }

        install(HttpTimeout) {
            // Caps the whole call at 30 s. Connecting alone gets 15 s.
            requestTimeoutMillis = 30_000L
            connectTimeoutMillis = 15_000L
            socketTimeoutMillis = 30_000L
        }
    }

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking: the @Volatile field makes a published instance visible to
            // other threads. The lock ensures only one client is built. Only the first caller's
            // context is used.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    suspend fun sendFriendRequest(targetUsernameOrEmail: String): NetworkResult<FriendRequestDto> =
        safeCall {
            httpClient
                .post("friends/add") {
                    setBody(SendFriendRequest(targetUsernameOrEmail))
                }
                .body<FriendRequestDto>()
        }

    // Maps HTTP and network failures to NetworkResult values.
    private suspend fun <T> safeCall(call: suspend () -> T): NetworkResult<T> {
        return try {
            NetworkResult.Success(call())
        } catch (e: ClientRequestException) {
            // Prefers the server's own error text. The exception message is the fallback.
            val errorMessage =
                parseErrorMessage(e.response) ?: e.message
            NetworkResult.Error(
                message = errorMessage,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val errorMessage =
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later."
            NetworkResult.Error(
                message = errorMessage,
                code = e.response.status.value
            )
        } catch (e: ConnectException) {
            // No response exists here, so no status code is attached.
            NetworkResult.Error(
                message = "Unable to connect to server. Check your internet connection."
            )
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error(
                message = "Connection timed out. Please check your connection and try again."
            )
        } catch (e: Exception) {
            // Anything unmapped is passed on unchanged for the caller to handle.
            NetworkResult.Exception(e)
        }
    }

}
