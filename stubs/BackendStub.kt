// Stands in for the app's REST backend, which can't be had here. It serves the endpoints the app's
// ApiClient calls and keeps everything in memory only: users (password, score, profile picture,
// synced usage records, friends), sign-in tokens, pending friend requests and password-reset codes.
// A restart starts empty.
package com.example.itmda.stubs

import com.example.itmda.BuildConfig
import com.example.itmda.network.AppUsageRecordDto
import com.example.itmda.network.AuthResponse
import com.example.itmda.network.ErrorResponse
import com.example.itmda.network.ForgotPasswordRequest
import com.example.itmda.network.FriendRequestDto
import com.example.itmda.network.GoogleAuthRequest
import com.example.itmda.network.LeaderboardEntryDto
import com.example.itmda.network.LeaderboardResponse
import com.example.itmda.network.LoginRequest
import com.example.itmda.network.MessageResponse
import com.example.itmda.network.RegisterRequest
import com.example.itmda.network.ResetPasswordRequest
import com.example.itmda.network.RespondFriendRequest
import com.example.itmda.network.SendFriendRequest
import com.example.itmda.network.SyncUsageRequest
import com.example.itmda.network.SyncUsageResponse
import com.example.itmda.network.UpdateProfilePictureRequest
import com.example.itmda.network.UserDto
import com.example.itmda.network.UserProfileResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class BackendStub(baseUrl: String = BuildConfig.BASE_URL) {

    private val uri = URI(baseUrl)
    private val basePath = uri.path.orEmpty().let { if (it.endsWith("/")) it else "$it/" }
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val random = SecureRandom()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** A failed request: the status and the text sent back as {"message": …}. */
    private class ApiError(val status: Int, override val message: String) : Exception(message)

    private class User(
        val id: Int,
        val username: String,
        val email: String,
        var password: String?, // null for accounts made by Google sign-in
        val displayName: String?,
        val createdAt: String
    ) {
        var score = 0L
        var profilePicture: String? = null
        val records = mutableListOf<AppUsageRecordDto>()
        val friends = sortedSetOf<Int>()
    }

    private class FriendRequest(val id: Int, val fromId: Int, val toId: Int, val createdAt: String)

    // All state below is guarded by lock.
    private val lock = Any()
    private val users = linkedMapOf<Int, User>()
    private val tokens = hashMapOf<String, Int>()
    private val requests = linkedMapOf<Int, FriendRequest>()
    private val resetCodes = hashMapOf<Int, String>() // user id -> code not yet used
    private val mailbox = hashMapOf<String, String>() // lower-cased email -> last code "mailed"
    private var nextRequestId = 1

    fun start(): BackendStub {
        val port = if (uri.port == -1) 80 else uri.port
        val pool = Executors.newCachedThreadPool()
        val http = HttpServer.create(InetSocketAddress(uri.host, port), 0)
        http.createContext(basePath) { exchange -> handle(exchange) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        println("BackendStub serving $uri")
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdown()
        server = null
        executor = null
    }

    fun resetCodeFor(email: String): String? = synchronized(lock) { mailbox[email.lowercase()] }

    /** The usage records that [username]'s syncs carried, in the order they came. */
    fun usageRecordsOf(username: String): List<AppUsageRecordDto> =
        synchronized(lock) { users.values.first { it.username == username }.records.toList() }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val body = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            synchronized(lock) { route(exchange, text) }
        } catch (e: ApiError) {
            status = e.status
            json.encodeToString(ErrorResponse(message = e.message))
        } catch (e: Exception) {
            status = 500
            json.encodeToString(ErrorResponse(message = "Internal error: ${e.message}"))
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    /** Dispatches on method and the path relative to the base URL; returns the JSON reply. */
    private fun route(exchange: HttpExchange, text: String): String {
        val path = exchange.requestURI.path.removePrefix(basePath).trimEnd('/')
        val method = exchange.requestMethod
        return when ("$method $path") {
            "POST auth/register" -> json.encodeToString(register(decode<RegisterRequest>(text)))
            "POST auth/login" -> json.encodeToString(login(decode<LoginRequest>(text)))
            "POST auth/google" -> json.encodeToString(google(decode<GoogleAuthRequest>(text)))
            "POST auth/forgot-password" ->
                json.encodeToString(forgotPassword(decode<ForgotPasswordRequest>(text)))
            "POST auth/reset-password" ->
                json.encodeToString(resetPassword(decode<ResetPasswordRequest>(text)))
            "GET user/profile" -> json.encodeToString(profile(caller(exchange)))
            "POST user/sync" -> json.encodeToString(sync(caller(exchange), decode(text)))
            "POST user/profile-picture" -> {
                val user = caller(exchange)
                user.profilePicture = decode<UpdateProfilePictureRequest>(text).base64Image
                json.encodeToString(user.toDto())
            }
            "GET friends" ->
                json.encodeToString(caller(exchange).friends.map { users.getValue(it).toDto() })
            "POST friends/add" -> json.encodeToString(addFriend(caller(exchange), decode(text)))
            "GET friends/requests" -> {
                val me = caller(exchange)
                val incoming = requests.values.filter { it.toId == me.id }
                json.encodeToString(incoming.map { it.toDto(users.getValue(it.fromId)) })
            }
            "POST friends/respond" -> json.encodeToString(respond(caller(exchange), decode(text)))
            "GET leaderboard" -> {
                val me = caller(exchange)
                val limit = queryParam(exchange, "limit")
                    ?.let { it.toIntOrNull() ?: throw ApiError(400, "limit must be a number") }
                    ?: 50
                json.encodeToString(leaderboard(me, users.values, limit))
            }
            "GET leaderboard/friends" -> {
                val me = caller(exchange)
                val circle = listOf(me) + me.friends.map { users.getValue(it) }
                json.encodeToString(leaderboard(me, circle, circle.size))
            }
            else -> {
                val friendId = Regex("friends/(\\d+)").matchEntire(path)?.groupValues?.get(1)
                if (method != "DELETE" || friendId == null) throw ApiError(404, "Not found")
                json.encodeToString(removeFriend(caller(exchange), friendId.toIntOrNull()))
            }
        }
    }

    private inline fun <reified T> decode(text: String): T =
        try {
            json.decodeFromString<T>(text)
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException.
            throw ApiError(400, "Invalid request body")
        }

    /** The signed-in user named by the bearer token; 401 when it is missing or unknown. */
    private fun caller(exchange: HttpExchange): User {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val userId = tokens[header.removePrefix("Bearer ").trim()]
        return userId?.let { users[it] } ?: throw ApiError(401, "Not signed in")
    }

    private fun queryParam(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery?.split('&')
            ?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

    // ---- Auth ----

    private fun register(request: RegisterRequest): AuthResponse {
        if (request.username.isBlank() || request.email.isBlank() || request.password.isBlank()) {
            throw ApiError(400, "Username, email and password are required")
        }
        if (users.values.any { it.username.equals(request.username, ignoreCase = true) }) {
            throw ApiError(409, "Username is already taken")
        }
        if (findByEmail(request.email) != null) throw ApiError(409, "Email is already registered")
        val user = newUser(request.username, request.email, request.password, request.displayName)
        return signIn(user)
    }

    private fun login(request: LoginRequest): AuthResponse {
        val user = users.values.firstOrNull {
            it.username.equals(request.usernameOrEmail, ignoreCase = true) ||
                it.email.equals(request.usernameOrEmail, ignoreCase = true)
        }
        if (user?.password == null || user.password != request.password) {
            throw ApiError(401, "Invalid username/email or password")
        }
        return signIn(user)
    }

    /**
     * Google's token check is a sign-in service and is not rebuilt here. As its plain stand-in the
     * idToken is read as a JWT and its payload's "email" and "name" are taken WITHOUT checking the
     * signature. The first sign-in with an email creates the account.
     */
    private fun google(request: GoogleAuthRequest): AuthResponse {
        val parts = request.idToken.split('.')
        val payload = try {
            if (parts.size != 3) throw IllegalArgumentException("not a JWT")
            val payloadText = Base64.getUrlDecoder().decode(parts[1]).decodeToString()
            json.parseToJsonElement(payloadText) as JsonObject
        } catch (e: Exception) {
            throw ApiError(401, "Invalid Google token")
        }
        val email = payload["email"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw ApiError(401, "Google token has no email")
        val name = payload["name"]?.jsonPrimitive?.contentOrNull
        val user = findByEmail(email) ?: run {
            val base = email.substringBefore('@').ifBlank { "user" }
            var username = base
            var n = 2
            while (users.values.any { it.username.equals(username, ignoreCase = true) }) {
                username = "$base${n++}"
            }
            newUser(username, email, null, name)
        }
        return signIn(user)
    }

    /** Sending mail is not rebuilt: the code is printed and kept for [resetCodeFor]. */
    private fun forgotPassword(request: ForgotPasswordRequest): MessageResponse {
        val user = findByEmail(request.email) ?: throw ApiError(404, "No account with that email")
        val code = "%06d".format(random.nextInt(1_000_000))
        resetCodes[user.id] = code
        mailbox[user.email.lowercase()] = code
        println("Password reset code for ${user.email}: $code")
        return MessageResponse("A reset code has been sent to ${user.email}")
    }

    private fun resetPassword(request: ResetPasswordRequest): MessageResponse {
        val user = findByEmail(request.email)
        if (user == null || resetCodes[user.id] != request.code) {
            throw ApiError(400, "Invalid or expired reset code")
        }
        if (request.newPassword.isBlank()) throw ApiError(400, "New password is required")
        user.password = request.newPassword
        resetCodes.remove(user.id)
        return MessageResponse("Password has been reset")
    }

    // ---- User ----

    private fun profile(user: User) =
        UserProfileResponse(user.toDto(), user.friends.size, rankIn(users.values, user))

    private fun sync(user: User, request: SyncUsageRequest): SyncUsageResponse {
        user.score += request.scoreIncrement
        user.records += request.records
        return SyncUsageResponse(
            success = true,
            syncedCount = request.records.size,
            updatedScore = user.score,
            newRank = rankIn(users.values, user)
        )
    }

    // ---- Friends ----

    private fun addFriend(me: User, request: SendFriendRequest): FriendRequestDto {
        val target = users.values.firstOrNull {
            it.username.equals(request.targetUsernameOrEmail, ignoreCase = true) ||
                it.email.equals(request.targetUsernameOrEmail, ignoreCase = true)
        } ?: throw ApiError(404, "User not found")
        if (target.id == me.id) throw ApiError(400, "You cannot add yourself")
        if (target.id in me.friends) throw ApiError(409, "You are already friends")
        if (requests.values.any { setOf(it.fromId, it.toId) == setOf(me.id, target.id) }) {
            throw ApiError(409, "A friend request is already pending")
        }
        val request = FriendRequest(nextRequestId++, me.id, target.id, Instant.now().toString())
        requests[request.id] = request
        return request.toDto(target)
    }

    private fun respond(me: User, body: RespondFriendRequest): MessageResponse {
        val request = requests[body.requestId] ?: throw ApiError(404, "Friend request not found")
        if (request.toId != me.id) throw ApiError(403, "This request was not sent to you")
        requests.remove(request.id)
        if (!body.accept) return MessageResponse("Friend request declined")
        me.friends += request.fromId
        users.getValue(request.fromId).friends += me.id
        return MessageResponse("Friend request accepted")
    }

    private fun removeFriend(me: User, friendId: Int?): MessageResponse {
        if (friendId == null || friendId !in me.friends) {
            throw ApiError(404, "Not friends with that user")
        }
        me.friends -= friendId
        users.getValue(friendId).friends -= me.id
        return MessageResponse("Friend removed")
    }

    // ---- Leaderboard ----

    private fun ranked(among: Collection<User>) =
        among.sortedWith(compareByDescending<User> { it.score }.thenBy { it.id })

    private fun rankIn(among: Collection<User>, user: User) =
        ranked(among).indexOfFirst { it.id == user.id } + 1

    private fun leaderboard(me: User, among: Collection<User>, limit: Int): LeaderboardResponse {
        val entries = ranked(among).take(limit.coerceAtLeast(0)).mapIndexed { i, u ->
            LeaderboardEntryDto(
                rank = i + 1,
                userId = u.id,
                id = u.id,
                username = u.username,
                displayName = u.displayName,
                score = u.score.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
                profilePicture = u.profilePicture,
                isCurrentUser = u.id == me.id
            )
        }
        return LeaderboardResponse(entries, rankIn(among, me))
    }

    // ---- Helpers ----

    private fun findByEmail(email: String) =
        users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun newUser(
        username: String,
        email: String,
        password: String?,
        displayName: String?
    ): User {
        val createdAt = Instant.now().toString()
        val user = User(users.size + 1, username, email, password, displayName, createdAt)
        users[user.id] = user
        return user
    }

    private fun signIn(user: User): AuthResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return AuthResponse(token, user.toDto())
    }

    private fun User.toDto() =
        UserDto(
            id, username, email, displayName, score, profilePicture,
            rank = null,
            createdAt = createdAt
        )

    private fun FriendRequest.toDto(user: User) =
        FriendRequestDto(id, user.toDto(), status = "pending", createdAt = createdAt)
}
