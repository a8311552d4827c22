package com.example.itmda.network

import android.content.Context
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * API client using Ktor HTTP client
 */
class ApiClient {
    
    suspend fun syncUsage(request: SyncUsageRequest): NetworkResult<SyncUsageResponse> {
        // Specific catches precede the final Exception catch so it doesn't swallow them. The
        // status code is null when no response arrived.
        return try {
            val response: SyncUsageResponse = httpClient.post("user/sync") {
                setBody(request)
            }.body()
            NetworkResult.Success(response)
        } catch (e: ClientRequestException) {
            // 4xx errors (client errors)
            val errorMessage = parseErrorMessage(e.response)
            NetworkResult.Error(errorMessage ?: e.message, e.response.status.value)
        } catch (e: ServerResponseException) {
            // 5xx errors (server errors)
            val errorMessage = parseErrorMessage(e.response)
            // A 5xx with no parsed message gets fixed text, not the exception message.
            NetworkResult.Error(errorMessage ?: "Server error occurred. Please try again later.", e.response.status.value)
        } catch (e: ConnectException) {
            // Connection refused - backend server not reachable
            NetworkResult.Error(
                "Unable to connect to server. Check your internet connection.",
                null
            )
        } catch (e: SocketTimeoutException) {
            // Connection timeout
            NetworkResult.Error(
                "Connection timed out. Please check your connection and try again.",
                null
            )
        } catch (e: Exception) {
            // Other errors (network issues, serialization, etc.)
            NetworkResult.Exception(e)
        }
    }
    
    companion object {
        /**
         * Makes an instance written under the lock visible to the unlocked first read.
         */
        @Volatile
        private var instance: ApiClient? = null
        
        fun getInstance(context: Context): ApiClient {
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                // The second null check inside the lock stops two threads that both saw null from
                // each building a client. The token is read each time the lambda runs, not fixed
                // here.
                instance ?: ApiClient({ tokenManager.getToken() }).also { instance = it }
            }
        }
    }
}
