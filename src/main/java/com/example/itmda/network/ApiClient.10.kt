package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(private val tokenProvider: () -> String?) {
    
    /**
     * HTTP client used for all API requests.
     */
    val httpClient: HttpClient

    /*
     * Singleton access to ApiClient
     */
    companion object {
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // Double-checked locking. Once the instance exists, callers skip the lock, and
            // @Volatile ensures they see the fully built client.
            return instance ?: synchronized(this) {
                // The lambda reads the token on every call, so a changed token is used without
                // rebuilding the client. Later calls ignore their context.
                val tokenManager = TokenManager.getInstance(context)
                // Checked again under the lock so that two threads racing past the first check
                // create only one client.
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.token }
                ).also { instance = it }
            }
        }
    }

    // Request pending friend requests
    suspend fun getPendingRequests(): NetworkResult<List<FriendRequestDto>> {
        return try {
            val response = httpClient.get("friends/requests")
            NetworkResult.Success(response.body<List<FriendRequestDto>>())
        } catch (e: ClientRequestException) {
            // Falls back to the exception's own message when the error body yields no message.
            val parsedMessage = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = parsedMessage ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val parsedMessage = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = parsedMessage ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error(
                message = "Unable to connect to server. Check your internet connection.",
                code = null
            )
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error(
                message = "Connection timed out. Please check your connection and try again.",
                code = null
            )
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

}
