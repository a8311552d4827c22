package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String,
    private val baseUrl: String = "https://app-server.example/"
) {

    private val normalizedBaseUrl = NetworkConfig.normalizeBaseUrl(baseUrl, "ApiClient")

    // Configure all required plugins on the Ktor client
    val httpClient = HttpClient(Android) {
        install(ContentNegotiation) {
            json(json)
        }

        install(Logging) {
            level = LogLevel.INFO
        }

        install(DefaultRequest) {
            url(normalizedBaseUrl)
            contentType(ContentType.Application.Json)
            headers {
                // DefaultRequest runs this block for every request, so the token is read fresh
                // each call. An empty token sends no Authorization header.
                val token = tokenProvider()
                if (token.isNotEmpty()) {
                    append(HttpHeaders.Authorization, "Bearer $token")
                }
            }
        }

        // Request, connect and socket timeouts
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 15_000
        }
    }

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking. @Volatile makes an instance published by one thread visible
            // to others without taking the lock.
            return instance ?: synchronized(this) {
                // The lambda captures the manager rather than a token value, so later token
                // changes reach requests.
                val tokenManager = TokenManager.getInstance(context)
                // Checked again under the lock so two racing first callers still build only one
                // client.
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    // ── Friends ───────────────────────────────────────────────────────────

    suspend fun removeFriend(friendId: Int): NetworkResult<MessageResponse> {
        return try {
            // The relative path resolves against normalizedBaseUrl set in DefaultRequest.
            val response = httpClient.delete("friends/$friendId")
            NetworkResult.Success(response.body<MessageResponse>())
        } catch (e: ClientRequestException) {
            val errBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errBody ?: e.message,
                statusCode = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            // For 5xx responses with no parsable message, a generic text replaces the raw
            // exception message.
            val errBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errBody ?: "Server error occurred. Please try again later.",
                statusCode = e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            // Must stay last, or it would catch the more specific exceptions above it.
            NetworkResult.Exception(e)
        }
    }

}
