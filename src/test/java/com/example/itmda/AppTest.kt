/*
 * Shared base for Robolectric job tests that drive the real MainActivity through the Compose test
 * rule against BackendStub. Each test starts the stub, launches the activity with launch(), and
 * acts through helpers that find nodes by their text. waitFor and waitForText let network calls
 * finish off the main thread before the test goes on. After each test, the activity is closed, the
 * token store is cleared and the stub is stopped, in that order.
 */
package com.example.itmda

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.itmda.network.ApiClient
import com.example.itmda.network.NetworkResult
import com.example.itmda.network.RegisterRequest
import com.example.itmda.network.TokenManager
import com.example.itmda.network.UserDto
import com.example.itmda.stubs.BackendStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Base of the job tests: the backend replacement runs at BuildConfig.BASE_URL, and MainActivity is
 * launched as the launcher launches it. The app's singletons outlive a test, so the session is
 * cleared after each one.
 */
abstract class AppTest {
    /**
     * An empty compose rule sets no content of its own; it attaches to the hierarchy of whatever
     * activity launch() starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for every test method, so each test gets a fresh stub.
     */
    protected val backend = BackendStub()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startBackend() {
        // AndroidX keeps its view model factory, and with it the Application, in a static field;
        // each test has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The stub runs before any launch, so the activity's first calls reach it.
        backend.start()
    }

    @After
    fun tearDown() {
        // Closing first lets the activity's stop callbacks run while the stub is still up. The
        // token store is then cleared of whatever session the test left.
        scenario?.close()
        TokenManager.getInstance(app).clear()
        backend.stop()
    }

    /**
     * The scenario is kept so tearDown and onActivity can reach it; a second launch replaces the
     * reference.
     */
    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Creates an account through the app's ApiClient. */
    protected fun register(username: String, password: String = "secret1"): Pair<String, UserDto> {
        // runBlocking holds the test thread until the suspend call returns.
        val result = runBlocking {
            ApiClient.getInstance(app).register(RegisterRequest(username, "$username@example.com", password, null))
        }
        // If registration did not succeed, the cast throws and the test fails at this point.
        val auth = (result as NetworkResult.Success).data
        return auth.token to auth.user
    }

    /** Stores a session as a past sign-in leaves it, so the next launch starts signed in. */
    protected fun storedSession(username: String): UserDto {
        val (token, user) = register(username)
        TokenManager.getInstance(app).saveAuth(token, user)
        return user
    }

    /**
     * onActivity runs the block on the main thread and returns only when it is done, so value is
     * set before the return. The unchecked cast also passes a null result through for a nullable
     * T. launch() must come first, or the !! throws.
     */
    protected fun <T> onActivity(block: (MainActivity) -> T): T {
        var value: T? = null
        scenario!!.onActivity { value = block(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Lets the main looper run until [text] shows, while network calls finish on IO threads. */
    protected fun waitForText(text: String, substring: Boolean = false) {
        // waitUntil fails the test with a timeout after 10 000 ms.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Types into the text field labelled [label]. */
    protected fun type(label: String, text: String) {
        // A text field's label counts as its text, so the label finds the field. Clearing first
        // makes the typed text replace the old value rather than append to it.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    }

    /** Clicks the button, tab or item that reads [text]. */
    protected fun click(text: String) {
        val nodes = compose.onAllNodes(hasText(text) and hasClickAction())
        // A match already on screen is preferred; otherwise the first match is scrolled into view.
        // nodes[0] throws when nothing matches.
        val shownNode = nodes.fetchSemanticsNodes().indices.map { nodes[it] }.firstOrNull { it.isDisplayed() }
        (shownNode ?: nodes[0].performScrollTo()).performClick()
        compose.waitForIdle()
    }

    /** Opens the drawer and picks [item]. */
    protected fun openFromDrawer(item: String) {
        // The drawer is opened through the node described as "Menu".
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText(item) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /** Idles the main looper until [condition] holds, while calls finish on IO threads. */
    protected fun waitFor(condition: () -> Boolean) {
        // The deadline uses real time, not the looper's clock, so advance() calls do not shorten
        // it.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
            // Robolectric's main looper runs only when told. idle() delivers results posted from
            // IO threads, and the sleep gives those threads time to post them.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Whether a node with exactly [text] is on screen (a closed drawer's items are not). */
    protected fun shown(text: String): Boolean {
        // The unmerged tree keeps text inside a merged button or list item as a node of its own.
        val nodes = compose.onAllNodes(hasText(text), useUnmergedTree = true)
        return nodes.fetchSemanticsNodes().indices.any { nodes[it].isDisplayed() }
    }

    /** Advances the main looper's clock, which drives the score loop's delay(100). */
    protected fun advance(seconds: Long) {
        // idleFor moves the looper's clock forward and runs everything due. For example, 10
        // seconds covers about 100 delay(100) ticks with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }
}
