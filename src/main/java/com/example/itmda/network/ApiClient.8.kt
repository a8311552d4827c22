package com.example.itmda.network

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.net.ConnectException
import java.net.SocketTimeoutException

class ApiClient(
    private val tokenProvider: (() -> String?)? = null,
    private val baseUrl: String = BASE_URL
) {

    val httpClient: HttpClient = HttpClient(OkHttp) {
        // Relative request paths are resolved against the base URL.
        defaultRequest {
            url("$baseUrl/")
        }

        install(ContentNegotiation) {
            json(Json {
                prettyPrint = true
                isLenient = true
                ignoreUnknownKeys = true
            })
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 15000
            connectTimeoutMillis = 15000
            socketTimeoutMillis = 15000
        }

        install(Logging) {
            logger = Logger.DEFAULT
            level = LogLevel.ALL
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }

        if (tokenProvider != null) {
            install(Auth) {
                bearer {
                    loadTokens {
                        val token = tokenProvider()
                        if (token != null) {
                            BearerTokens(accessToken = token, refreshToken = "")
                        } else {
                            null
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val BASE_URL = "http://192.168.0.110:8083"

        @Volatile
        private var instance: ApiClient? = null

        // Double-checked singleton; the token is read lazily from the TokenManager on each request.
        fun getInstance(context: Context): ApiClient {
            return instance ?: synchronized(this) {
                val tokenManager = TokenManager.getInstance(context)
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }

    }

    suspend fun getFriends(): NetworkResult<List<UserDto>> {
        return try {
            val response = httpClient.request("friends") {
                method = HttpMethod.Get
            }
            val friends = response.body<List<UserDto>>()
            NetworkResult.Success(friends)
        } catch (e: ClientRequestException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: e.message,
                statusCode = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                statusCode = e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error(
                message = "Unable to connect to server. Check your internet connection."
            )
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error(
                message = "Connection timed out. Please check your connection and try again."
            )
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

}
