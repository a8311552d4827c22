package com.example.itmda.network

import android.content.Context
import com.example.itmda.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.kotlinx.json.json
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.serialization.json.Json

class ApiClient(
    private val tokenProvider: () -> String?,
    baseUrl: String? = null
) {
    private val resolvedBaseUrl = baseUrl ?: BuildConfig.BASE_URL

    val httpClient = HttpClient(OkHttp) {
        // Non-2xx responses throw, so 4xx arrive as ClientRequestException and 5xx as
        // ServerResponseException in the catch blocks below.
        expectSuccess = true

        // Request paths are given relative to the base URL
        defaultRequest {
            url(resolvedBaseUrl)
        }

        install(ContentNegotiation) {
            json(json)
        }
    }

    companion object {
        @Volatile
        private var instance: ApiClient? = null
        private val json = Json {
            // Extra server fields are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            isLenient = true
        }

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking. The volatile read skips the lock once an instance is
            // published, and the second check inside the lock stops two threads from both creating
            // one.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    // Friend methods
    suspend fun respondToFriendRequest(requestId: Int, accept: Boolean): NetworkResult<MessageResponse> {
        return try {
            val response: HttpResponse = httpClient.post {
                url("friends/respond")
                setBody(RespondFriendRequest(requestId, accept))
            }
            NetworkResult.Success(response.body<MessageResponse>())
        } catch (e: ClientRequestException) {
            NetworkResult.Error(parseErrorMessage(e.response) ?: e.message, e.response.status.value)
        } catch (e: ServerResponseException) {
            NetworkResult.Error(parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.", e.response.status.value)
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }
}
