package com.example.itmda.network

import android.content.Context
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * HTTP 클라이언트 (Singleton)
 * Ktor 기반 HTTP 요청 처리
 */
class ApiClient(
    private val tokenProvider: () -> String,
    private val baseUrl: String = API_BASE_URL
) {
    
    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully built instance.
         */
        @Volatile
        private var instance: ApiClient? = null
        
        fun getInstance(context: Context): ApiClient {
            if (instance == null) {
                synchronized(this) {
                    // Only the first caller's context is used; the lambda reads the token on every
                    // call, so token changes apply without a new client.
                    val tokenManager = TokenManager.getInstance(context)
                    // Checked again under the lock because another thread may have created the
                    // instance while this one waited.
                    if (instance == null) {
                        instance = ApiClient(
                            tokenProvider = { tokenManager.getToken() }
                        )
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * 현재 유저의 프로필 조회
     * @return NetworkResult<UserProfileResponse>
     */
    suspend fun getProfile(): NetworkResult<UserProfileResponse> {
        // The specific catches must stay above the final Exception catch, or it would absorb them.
        return try {
            val response = getHttpClient().get("user/profile")

            val body = response.body<UserProfileResponse>()
            NetworkResult.Success(body)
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
        } catch (e: ConnectException) {
            // No HTTP response exists here, so the code is null.
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }
}
