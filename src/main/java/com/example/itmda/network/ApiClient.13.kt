package com.example.itmda.network

import android.content.Context
import com.example.itmda.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = BuildConfig.BASE_URL
) {

    // Relative request paths such as "leaderboard" resolve against baseUrl
    val httpClient: HttpClient = HttpClient {
        defaultRequest {
            url(baseUrl)
        }
    }

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking: the unlocked read is the fast path once built, and @Volatile
            // makes a client built inside the lock visible to other threads.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                // Checked again under the lock so two threads racing past the first check still
                // create only one client.
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    /**
     * Fetches the global leaderboard, asking for at most [limit] entries.
     */
    suspend fun getGlobalLeaderboard(
        limit: Int
    ): NetworkResult<LeaderboardResponse> {
        return try {
            val response = httpClient.get("leaderboard") {
                // Sent as a query string, e.g. limit 10 requests "leaderboard?limit=10".
                parameter("limit", limit)
            }
            NetworkResult.Success(response.body<LeaderboardResponse>())
        } catch (e: ClientRequestException) {
            // A 4xx falls back to the exception text when the body yields no message.
            val errorMessage = parseErrorMessage(e.response)
            NetworkResult.Error<LeaderboardResponse>(
                message = errorMessage ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val errorMessage = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errorMessage ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
            )
        } catch (e: ConnectException) {
            // Connection failures carry a null code because no HTTP response exists.
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

}
