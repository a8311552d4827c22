package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: () -> String?,
    baseUrl: String? = null
) {
    companion object {
        private val JSON = Json {
            // Unknown fields in responses are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
            prettyPrint = false
        }

        /**
         * Volatile lets the unlocked read in getInstance see an instance published by another
         * thread.
         */
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            return instance ?: synchronized(this) {
                // The provider lambda asks tokenManager for the token on every call, so a changed
                // token applies without a new client.
                val tokenManager = TokenManager.getInstance(context)
                // Rechecked under the lock so two racing callers still build only one client; a
                // later caller's context is never used.
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    val httpClient: HttpClient

    suspend fun updateProfilePicture(base64Image: String): NetworkResult<UserDto> {
        return try {
            val response = httpClient.post("user/profile-picture") {
                setBody(UpdateProfilePictureRequest(base64Image))
            }
            NetworkResult.Success(response.body())
        } catch (e: ClientRequestException) {
            // Falls back to the exception message when no error message can be parsed from the
            // body.
            val errorMessage = parseErrorMessage(e.response) ?: e.message
            NetworkResult.Error(errorMessage, e.response.status.value)
        } catch (e: ServerResponseException) {
            val errorMessage = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(errorMessage, e.response.status.value)
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }
}
