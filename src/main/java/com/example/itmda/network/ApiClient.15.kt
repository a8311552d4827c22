package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.serialization.json.Json

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = NetworkConfig.AUTH_BASE_URL
) {
    val httpClient = HttpClient(Android) {
        install(ContentNegotiation) {
            // Extra fields in response bodies are skipped instead of failing decoding.
            json(Json { ignoreUnknownKeys = true })
        }

        install(HttpTimeout) {
            // Each limit is 15 seconds.
            requestTimeoutMillis = 15000
            connectTimeoutMillis = 15000
            socketTimeoutMillis = 15000
        }

        defaultRequest {
            // Relative paths such as "auth/forgot-password" resolve against baseUrl, so it should
            // end with "/" or its last segment is replaced.
            url(baseUrl)
            contentType(ContentType.Application.Json)
            // This block runs for every request, so the current token is read each time; when it
            // is null the request goes out without an Authorization header.
            tokenProvider()?.let {
                header("Authorization", "Bearer $it")
            }
        }
    }

    suspend fun requestPasswordReset(email: String): NetworkResult<MessageResponse> {
        return try {
            val response = httpClient.post("auth/forgot-password") {
                setBody(ForgotPasswordRequest(email = email))
            }

            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body())
            } else {
                NetworkResult.Error(
                    message = parseErrorMessage(response) ?: "Authentication failed (${response.status.value})",
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            NetworkResult.Error(
                message = parseErrorMessage(e.response) ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                message = parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
            )
        } catch (_: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (_: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    companion object {
        /**
         * Makes the write below visible to threads that read instance without taking the lock.
         */
        @Volatile
        private var instance: ApiClient? = null

        // Double-checked locking so only one client is ever created
        fun getInstance(context: Context): ApiClient {
            return instance ?: synchronized(this) {
                // Only the first caller's context is used; the token itself is fetched lazily per
                // request.
                val tokenManager = TokenManager.getInstance(context)
                instance ?: ApiClient({ tokenManager.getToken() }).also { instance = it }
            }
        }
    }

}
