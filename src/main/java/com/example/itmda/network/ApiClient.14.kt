package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String?,
    baseUrl: String? = null
) {
    private val json = Json {
        // Unknown fields in payloads are skipped instead of failing decoding; the same Json is
        // passed to the client factory.
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    val httpClient: HttpClient = HttpClientFactory.create(baseUrl, json)

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // The volatile read skips the lock once an instance exists. The second null check
            // below stops two waiting threads from each building a client.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                // Only the first call's context is used. The lambda asks TokenManager each time it
                // is invoked rather than holding one token value.
                instance ?: ApiClient({ tokenManager.getToken() }).also { instance = it }
            }
        }
    }

    /**
     * Get friends leaderboard
     */
    suspend fun getFriendsLeaderboard(): NetworkResult<LeaderboardResponse> {
        return try {
            val response = httpClient.get("leaderboard/friends")
            NetworkResult.Success(response.body<LeaderboardResponse>())
        } catch (e: ClientRequestException) {
            val errorMsg = parseErrorMessage(e.response)
                ?: e.message
            // The status code is kept so callers can tell 401 from 404.
            NetworkResult.Error(errorMsg, e.response.status.value)
        } catch (e: ServerResponseException) {
            val errorMsg = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(errorMsg, e.response.status.value)
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    /**
     * Safe API call for auth endpoints; non-success statuses become errors
     */
    private suspend inline fun <reified T> safeAuthCall(
        apiCall: suspend () -> HttpResponse
    ): NetworkResult<T> {
        return try {
            val response = apiCall()
            // Non-2xx responses that come back without throwing become Error here, for example
            // "Authentication failed (401)" when the body gives no message.
            if (response.status.isSuccess()) {
                // body<T>() needs the reified T, which is why this wrapper is inline.
                NetworkResult.Success(response.body<T>())
            } else {
                val errorMsg = parseErrorMessage(response)
                    ?: "Authentication failed (${response.status.value})"
                NetworkResult.Error(errorMsg, response.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorMsg = parseErrorMessage(e.response)
                ?: e.message
            NetworkResult.Error(errorMsg, e.response.status.value)
        } catch (e: ServerResponseException) {
            val errorMsg = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(errorMsg, e.response.status.value)
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    /**
     * Safe API call wrapper that maps failures to NetworkResult values
     */
    private suspend fun <T> safeApiCall(apiCall: suspend () -> T): NetworkResult<T> {
        return try {
            NetworkResult.Success(apiCall())
        } catch (e: ClientRequestException) {
            val errorMsg = parseErrorMessage(e.response)
                ?: e.message
            NetworkResult.Error(errorMsg, e.response.status.value)
        } catch (e: ServerResponseException) {
            val errorMsg = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(errorMsg, e.response.status.value)
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    /**
     * Parse error message from response
     */
    private suspend fun parseErrorMessage(response: HttpResponse): String? {
        // Returns null for a blank body or any thrown exception, including a body that fails to
        // decode; callers then use their own fallback text.
        return try {
            val rawText = response.bodyAsText().trim()
            if (rawText.isBlank()) return null

            // Prefers message, then error. If both are blank, the regex takes the first quoted
            // message, error or detail value, so "detail": "Not found" gives Not found. Failing
            // that, it returns the raw text with braces and quotes stripped.
            val parsed = json.decodeFromString<ErrorResponse>(rawText)
            (parsed.message ?: parsed.error)?.takeIf { it.isNotBlank() }
                ?: Regex("\"?(?:message|error|detail)\"?\\s*:\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                    .find(rawText)
                    ?.groupValues
                    ?.get(1)
                ?: rawText.replace(Regex("[{}\"]"), "").trim().takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
