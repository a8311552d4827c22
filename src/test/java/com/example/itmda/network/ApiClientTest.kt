/*
 * Checks how ApiClient turns failed calls into NetworkResult.Error with a status code and a
 * message. Two tests use the client from getInstance at its configured base URL: one with
 * BackendStub started there and one with nothing listening. The others build an ApiClient whose
 * token provider gives null and point it at a local HttpServer that answers with fixed statuses
 * and bodies. Each server is stopped in finally, so a failed assertion does not leave it running.
 */
package com.example.itmda.network

import androidx.test.core.app.ApplicationProvider
import com.example.itmda.stubs.BackendStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The error paths that every job's call rests on, as the view models receive them. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * A getter, so every use calls getInstance again with the application context.
     */
    private val api get() = ApiClient.getInstance(ApplicationProvider.getApplicationContext())

    @Test
    fun aClientErrorCarriesTheBackendsMessageAndStatus() {
        val backend = BackendStub().start()
        try {
            // No session is stored in this test, so BackendStub's caller check answers 401 with
            // "Not signed in", and both must reach the Error unchanged.
            val result = runBlocking { api.getProfile() } as NetworkResult.Error
            assertEquals(401, result.code)
            assertEquals("Not signed in", result.message)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun errorsWithoutAMessageFallBackToTheirOwnTexts() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.sendResponseHeaders(if (ex.requestURI.path.endsWith("/friends")) 503 else 404, -1)
            ex.close()
        }
        server.start()
        try {
            val client = ApiClient({ null }, "http://127.0.0.1:${server.address.port}/")
            // A 5xx with no body must give the fixed server text, while a 4xx with none must at
            // least name its code.
            val serverError = runBlocking { client.getFriends() } as NetworkResult.Error
            assertEquals(503, serverError.code)
            assertEquals("Server error occurred. Please try again later.", serverError.message)
            val clientError = runBlocking { client.getPendingRequests() } as NetworkResult.Error
            assertEquals(404, clientError.code)
            assertTrue(clientError.message, clientError.message.contains("404"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun errorBodiesWithoutAMessageKeyStillGiveTheirText() {
        // Each path answers 409 with a body that has no message key. The values under details and
        // detail are expected as the text, and any other key is expected as key:value.
        val bodies = mapOf(
            "/leaderboard" to """{"details":"Limit too large"}""",
            "/leaderboard/friends" to """{"code":7,"detail":"No such board"}""",
            "/user/profile" to """{"reason":"locked"}"""
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = bodies.getValue(ex.requestURI.path).toByteArray()
            ex.sendResponseHeaders(409, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val client = ApiClient({ null }, "http://127.0.0.1:${server.address.port}/")
            assertEquals("Limit too large", (runBlocking { client.getGlobalLeaderboard(5) } as NetworkResult.Error).message)
            assertEquals("No such board", (runBlocking { client.getFriendsLeaderboard() } as NetworkResult.Error).message)
            assertEquals("reason:locked", (runBlocking { client.getProfile() } as NetworkResult.Error).message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun noServerListeningIsAConnectionError() {
        // No server is started, so the request cannot connect and the error carries no status
        // code.
        val result = runBlocking { api.getProfile() } as NetworkResult.Error
        assertEquals(null, result.code)
        assertEquals("Unable to connect to server. Check your internet connection.", result.message)
    }
}
