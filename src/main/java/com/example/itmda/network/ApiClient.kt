/*
 * Wraps one Ktor HttpClient on the Android engine and exposes a suspend function for each backend
 * endpoint, each returning a NetworkResult instead of throwing. Every request gets the base URL, a
 * JSON content type and, when the token lambda yields a non-blank value, a bearer Authorization
 * header from the defaultRequest block. ContentNegotiation then encodes request objects and
 * decodes responses with the shared Json instance. With expectSuccess on, 4xx and 5xx responses
 * surface as exceptions that each endpoint catches and turns into NetworkResult.Error, reading the
 * failed body through parseErrorMessage. A single process-wide instance is built lazily through
 * the companion object.
 */
package com.example.itmda.network

import android.content.Context
import android.util.Log
import com.example.itmda.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * baseUrl defaults to the BuildConfig value and is the base that the relative endpoint paths below
 * resolve against. The token comes in as a lambda rather than a string, so the value can differ
 * from one request to the next.
 */
class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = BuildConfig.BASE_URL
) {

    companion object {
        /**
         * Volatile makes a write to instance on one thread visible to the unlocked first read in
         * getInstance on other threads, which the double-checked locking below depends on.
         */
        @Volatile
        private var instance: ApiClient? = null

        /**
         * The context is used only when the client is first built; later calls return the cached
         * instance, whatever context they pass.
         */
        fun getInstance(context: Context): ApiClient {
            // Fast path: an existing instance is returned without taking the lock, and only a
            // caller that sees null enters synchronized.
            return instance ?: synchronized(this) {
                // The lambda captures tokenManager and calls getToken each time it runs, not once
                // here, so the header follows whatever token is stored when a request is built.
                val tokenManager = TokenManager.getInstance(context)
                // Checked again inside the lock, so two threads that both saw null build just one
                // client: the second finds the instance stored by the first.
                instance ?: ApiClient(
                    tokenProvider = { tokenManager.getToken() }
                ).also { instance = it }
            }
        }
    }

    /**
     * Shared by ContentNegotiation and parseErrorMessage, so request bodies, response bodies and
     * error bodies are all handled with the same settings.
     */
    private val json = Json {
        // Fields the server adds that the DTOs lack are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Relaxes JSON syntax checks, for example accepting unquoted string values.
        isLenient = true
        // Properties still at their default values are written into request bodies too, so the
        // server receives every field of a request object.
        encodeDefaults = true
    }

    /**
     * Built once per ApiClient; all endpoint functions share this client and its plugins.
     */
    val httpClient = HttpClient(Android) {
        // Non-2xx responses become exceptions before the endpoint code sees them: 4xx as
        // ClientRequestException and 5xx as ServerResponseException, which is why the catch blocks
        // below are where HTTP errors are really handled.
        expectSuccess = true

        // Lets setBody take serializable objects and body<T>() decode into them, using the Json
        // configured above.
        install(ContentNegotiation) {
            json(json)
        }

        install(HttpTimeout) {
            // All values are milliseconds: a whole call may take up to 15 seconds, connecting up
            // to 10, and the wait between socket data up to 15.
            requestTimeoutMillis = 15000
            connectTimeoutMillis = 10000
            socketTimeoutMillis = 15000
        }

        install(Logging) {
            // Every line the Logging plugin emits passes through this logger before reaching
            // Logcat.
            logger =
                object : Logger {
                    // The regex masks "Bearer" followed by whitespace and a run of non-space
                    // characters, so "Authorization: Bearer abc.def" is logged as "Authorization:
                    // Bearer ***"; the masked part ends at the first whitespace.
                    override fun log(message: String) {
                        // Avoid leaking tokens into logs.
                        val redacted =
                            message.replace(
                                Regex("Bearer\\s+\\S+"),
                                "Bearer ***"
                            )
                        // Debug level with a fixed tag, so client traffic can be filtered as
                        // KtorClient in Logcat.
                        Log.d("KtorClient", redacted)
                    }
                }
            // Don't log full request/response bodies (may contain sensitive data)
            level = LogLevel.INFO
        }

        // The block runs for each request, so the token lambda is asked again every time and a new
        // or cleared token takes effect without rebuilding the client.
        defaultRequest {
            url(baseUrl)
            // The JSON content type is what lets ContentNegotiation pick its JSON converter when
            // serializing the objects passed to setBody.
            contentType(ContentType.Application.Json)
            // Only send the bearer header when a non-blank token is available
            tokenProvider()?.takeIf { it.isNotBlank() }?.let { token ->
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    }

    /**
     * Registers a new user and maps the response or failure to a NetworkResult.
     */
    suspend fun register(request: RegisterRequest): NetworkResult<AuthResponse> {
        // Every endpoint uses this shape: send, decode on success, then map failures in a fixed
        // catch order. The broad Exception catch has to stay last, or it would take over the
        // specific cases above it.
        return try {
            val response: HttpResponse = httpClient.post("auth/register") {
                setBody(request)
            }
            // This check only sees responses that were returned rather than thrown; under
            // expectSuccess, 4xx and 5xx responses already went to the catch blocks.
            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<AuthResponse>())
            } else {
                // Falls back to a generic text that carries the numeric status when the body
                // yields no message.
                val errorMessage = parseErrorMessage(response)
                    ?: "Authentication failed (${response.status.value})"
                NetworkResult.Error(message = errorMessage, code = response.status.value)
            }
        } catch (e: ClientRequestException) {
            // Text parsed from the body wins; otherwise the exception's own message is used, which
            // Ktor builds from the request and the status.
            val errorMessage = parseErrorMessage(e.response) ?: e.message
            NetworkResult.Error(message = errorMessage, code = e.response.status.value)
        } catch (e: ServerResponseException) {
            // For 5xx, a fixed generic message replaces the exception's message when the body has
            // nothing readable.
            val errorMessage = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(message = errorMessage, code = e.response.status.value)
        } catch (e: ConnectException) {
            // No HTTP status exists for a refused connection or a timeout, so the code is null.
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
            // Catches whatever is left, including decoding errors from body<AuthResponse>() and
            // other I/O failures, and keeps the original exception for the caller.
            NetworkResult.Exception(e)
        }
    }

    // === Auth API ===

    /**
     * Sends the login request to auth/login.
     * Returns the AuthResponse on success.
     */
    suspend fun login(request: LoginRequest): NetworkResult<AuthResponse> {
        // Same mapping as register; only the path and request type differ.
        return try {
            val response = httpClient.post("auth/login") {
                setBody(request)
            }

            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<AuthResponse>())
            } else {
                val errorBody = parseErrorMessage(response)
                NetworkResult.Error(
                    message = errorBody ?: "Authentication failed (${response.status.value})",
                    code = response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            val errorBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errorBody ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val errorBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errorBody ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error(message = "Unable to connect to server. Check your internet connection.", code = null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error(message = "Connection timed out. Please check your connection and try again.", code = null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    // ==================== Authentication Endpoints ====================

    /**
     * POST auth/google
     * Authenticate with Google Sign-In
     */
    suspend fun googleAuth(request: GoogleAuthRequest): NetworkResult<AuthResponse> {
        // Same flow as login; message and code are passed by position here.
        return try {
            val response: HttpResponse = httpClient.post("auth/google") {
                setBody(request)
            }

            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<AuthResponse>())
            } else {
                val errorMessage = parseErrorMessage(response)
                NetworkResult.Error(
                    errorMessage ?: "Authentication failed (${response.status.value})",
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: e.message,
                e.response.status.value
            )
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    /**
     * Fetches the current user's profile.
     * @return NetworkResult<UserProfileResponse>
     */
    suspend fun getProfile(): NetworkResult<UserProfileResponse> {
        return try {
            // No status check follows: under expectSuccess a failed status has already thrown, so
            // reaching the next line means a successful response.
            val response = httpClient.get("user/profile")

            // A body that doesn't fit UserProfileResponse throws while decoding and ends in
            // NetworkResult.Exception rather than Error.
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
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    suspend fun syncUsage(request: SyncUsageRequest): NetworkResult<SyncUsageResponse> {
        return try {
            // body() decodes to SyncUsageResponse because that is the declared type of the val.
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

    suspend fun updateProfilePicture(base64Image: String): NetworkResult<UserDto> {
        return try {
            // The string goes inside UpdateProfilePictureRequest, so the server receives it as a
            // JSON field rather than as a raw body.
            val response = httpClient.post("user/profile-picture") {
                setBody(UpdateProfilePictureRequest(base64Image))
            }
            // body() decodes to UserDto, inferred from the function's return type.
            NetworkResult.Success(response.body())
        } catch (e: ClientRequestException) {
            val errorMessage = parseErrorMessage(e.response) ?: e.message
            NetworkResult.Error(errorMessage, e.response.status.value)
        } catch (e: ServerResponseException) {
            val errorMessage = parseErrorMessage(e.response)
                ?: "Server error occurred. Please try again later."
            NetworkResult.Error(errorMessage, e.response.status.value)
        } catch (e: ConnectException) {
            // The code argument is left out here, so it takes whatever default NetworkResult.Error
            // declares.
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    suspend fun getFriends(): NetworkResult<List<UserDto>> {
        return try {
            // Building the request with an explicit HttpMethod.Get does the same as
            // httpClient.get.
            val response = httpClient.request("friends") {
                method = HttpMethod.Get
            }
            // The body must be a JSON array; an empty array decodes to an empty list and still
            // counts as Success.
            val friends = response.body<List<UserDto>>()
            NetworkResult.Success(friends)
        } catch (e: ClientRequestException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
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

    /**
     * Hands error mapping to safeCall, so the lambda only sends the request and decodes
     * FriendRequestDto; errors come out with the same messages as in the inline try blocks.
     */
    suspend fun sendFriendRequest(targetUsernameOrEmail: String): NetworkResult<FriendRequestDto> =
        safeCall {
            httpClient
                .post("friends/add") {
                    setBody(SendFriendRequest(targetUsernameOrEmail))
                }
                .body<FriendRequestDto>()
        }

    // Maps HTTP and network failures to NetworkResult values.
    private suspend fun <T> safeCall(call: suspend () -> T): NetworkResult<T> {
        // Any exception from call(), whether from sending or from decoding, is mapped here in the
        // same catch order and with the same texts as the endpoints written inline.
        return try {
            // call() runs to completion before wrapping, so Success only ever holds a fully
            // decoded value.
            NetworkResult.Success(call())
        } catch (e: ClientRequestException) {
            val errorMessage =
                parseErrorMessage(e.response) ?: e.message
            NetworkResult.Error(
                message = errorMessage,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val errorMessage =
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later."
            NetworkResult.Error(
                message = errorMessage,
                code = e.response.status.value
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

    // Request pending friend requests
    suspend fun getPendingRequests(): NetworkResult<List<FriendRequestDto>> {
        return try {
            // Under expectSuccess, getting past this call means a successful status, so the body
            // is decoded straight away.
            val response = httpClient.get("friends/requests")
            NetworkResult.Success(response.body<List<FriendRequestDto>>())
        } catch (e: ClientRequestException) {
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

    // Friend methods
    suspend fun respondToFriendRequest(requestId: Int, accept: Boolean): NetworkResult<MessageResponse> {
        return try {
            // The path is set through url() in the builder instead of as the first argument;
            // defaultRequest still supplies the base and the headers.
            val response: HttpResponse = httpClient.post {
                url("friends/respond")
                // requestId and accept travel in the JSON body, not in the URL.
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

    // ── Friends ───────────────────────────────────────────────────────────

    suspend fun removeFriend(friendId: Int): NetworkResult<MessageResponse> {
        return try {
            // The relative path resolves against baseUrl set in defaultRequest.
            val response = httpClient.delete("friends/$friendId")
            // A success reply must carry a body that decodes as MessageResponse; one that doesn't
            // ends in NetworkResult.Exception.
            NetworkResult.Success(response.body<MessageResponse>())
        } catch (e: ClientRequestException) {
            val errBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errBody ?: e.message,
                code = e.response.status.value
            )
        } catch (e: ServerResponseException) {
            val errBody = parseErrorMessage(e.response)
            NetworkResult.Error(
                message = errBody ?: "Server error occurred. Please try again later.",
                code = e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.")
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.")
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    /**
     * Fetches the global leaderboard, asking for at most [limit] entries.
     */
    suspend fun getGlobalLeaderboard(
        limit: Int = 50
    ): NetworkResult<LeaderboardResponse> {
        return try {
            val response = httpClient.get("leaderboard") {
                // Sent as a query string, so the default gives leaderboard?limit=50. The value is
                // passed through unchecked, so zero or negative numbers reach the server as given.
                parameter("limit", limit)
            }
            NetworkResult.Success(response.body<LeaderboardResponse>())
        } catch (e: ClientRequestException) {
            val errorMessage = parseErrorMessage(e.response)
            // The type argument is written out here; the other branches infer it from the return
            // type.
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
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
    }

    /**
     * Get friends leaderboard
     */
    suspend fun getFriendsLeaderboard(): NetworkResult<LeaderboardResponse> {
        return try {
            // Same flow as getGlobalLeaderboard but with no query parameter.
            val response = httpClient.get("leaderboard/friends")
            NetworkResult.Success(response.body<LeaderboardResponse>())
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
     * Safe API call for auth endpoints; non-success statuses become errors
     */
    private suspend inline fun <reified T> safeAuthCall(
        apiCall: suspend () -> HttpResponse
    ): NetworkResult<T> {
        // Unlike safeCall, the lambda returns the raw HttpResponse and decoding happens here, so
        // the status check and body<T>() sit together. T is reified so body<T>() knows its target
        // type at runtime, and that is why the function is inline.
        return try {
            val response = apiCall()
            if (response.status.isSuccess()) {
                // A decoding failure here falls through to the final Exception branch like any
                // other failure.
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
            // Behaves like safeCall: the lambda both sends the request and decodes the result, and
            // the failures map to the same messages.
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
        // Any failure while reading or decoding the body, including a body that isn't JSON or
        // doesn't fit ErrorResponse, makes the whole function return null. So the regex and
        // raw-text fallbacks only run for bodies that decode.
        return try {
            // Trimmed first so that a body of only whitespace counts as blank.
            val rawText = response.bodyAsText().trim()
            // Returning null lets each caller put in its own default. Only a null field moves the
            // ?: chain on: with {"message":"","error":"Bad"} the blank message is picked and fails
            // takeIf. The regex then skips the empty message value, since it needs at least one
            // character, and returns Bad. Because the opening quote is optional and case is
            // ignored, a key such as errorMessage also matches.
            if (rawText.isBlank()) return null

            // Prefers message, then error, then details. If all are blank, the regex takes the
            // first quoted message, error or detail value, so "detail": "Not found" gives Not found. Failing
            // that, it returns the raw text with braces and quotes stripped.
            val parsed = json.decodeFromString<ErrorResponse>(rawText)
            (parsed.message ?: parsed.error ?: parsed.details)?.takeIf { it.isNotBlank() }
                ?: Regex("\"?(?:message|error|detail)\"?\\s*:\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                    .find(rawText)
                    ?.groupValues
                    ?.get(1)
                ?: rawText.replace(Regex("[{}\"]"), "").trim().takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // A failed parse looks the same to callers as an empty body: both give null.
            null
        }
    }

    /**
     * The email goes out wrapped in ForgotPasswordRequest, and the reply decodes to
     * MessageResponse, inferred from the return type.
     */
    suspend fun requestPasswordReset(email: String): NetworkResult<MessageResponse> {
        return try {
            val response = httpClient.post("auth/forgot-password") {
                setBody(ForgotPasswordRequest(email = email))
            }

            // Same branch as in register: only a returned non-2xx response reaches the else, while
            // thrown 4xx and 5xx go to the catches.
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

    /**
     * Written as an expression body, so the try/catch itself is the returned value. It follows
     * requestPasswordReset's branches but sends the caller's ResetPasswordRequest as it is.
     */
    suspend fun resetPassword(request: ResetPasswordRequest): NetworkResult<MessageResponse> =
        try {
            // The request object is passed to setBody unchanged and serialized as JSON by
            // ContentNegotiation.
            val response = httpClient.post("auth/reset-password") { setBody(request) }
            if (response.status.isSuccess()) {
                NetworkResult.Success(response.body<MessageResponse>())
            } else {
                NetworkResult.Error(
                    parseErrorMessage(response) ?: "Authentication failed (${response.status.value})",
                    response.status.value
                )
            }
        } catch (e: ClientRequestException) {
            NetworkResult.Error(parseErrorMessage(e.response) ?: e.message, e.response.status.value)
        } catch (e: ServerResponseException) {
            NetworkResult.Error(
                parseErrorMessage(e.response) ?: "Server error occurred. Please try again later.",
                e.response.status.value
            )
        } catch (e: ConnectException) {
            NetworkResult.Error("Unable to connect to server. Check your internet connection.", null)
        } catch (e: SocketTimeoutException) {
            NetworkResult.Error("Connection timed out. Please check your connection and try again.", null)
        } catch (e: Exception) {
            NetworkResult.Exception(e)
        }
}
