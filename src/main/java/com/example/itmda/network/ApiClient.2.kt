package com.example.itmda.network

import android.content.Context
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = Constants.SERVER_URL
) {
    companion object {
        /**
         * Volatile makes a client assigned under the lock visible to threads doing the unlocked
         * read.
         */
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            // The second null check under the lock stops two threads that both passed the first
            // check from each building a client.
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                // The lambda reads the token only when invoked, so a token saved later is seen by
                // this same instance. Only the first caller's context is used.
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    /**
     * Registers a new user and maps the response or failure to a NetworkResult.
     */
    suspend fun register(request: RegisterRequest): NetworkResult<AuthResponse> {
        return try {
            val response: HttpResponse = httpClient.post("auth/register") {
                setBody(request)
            }
            // Non-2xx statuses end as Error with their HTTP code whether they return here or are
            // thrown into the catches below.
            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<AuthResponse>())
            } else {
                val errorMessage = parseErrorMessage(response)
                    ?: "Authentication failed (${response.status.value})"
                NetworkResult.Error(message = errorMessage, code = response.status.value)
            }
        } catch (e: ClientRequestException) {
            val errorMessage = parseErrorMessage(e.response) ?: e.message
            NetworkResult.Error(message = errorMessage, code = e.response.status.value)
        } catch (e: ServerResponseException) {
            val errorMessage = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(message = errorMessage, code = e.response.status.value)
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
