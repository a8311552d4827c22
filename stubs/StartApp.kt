// Stand-in for the Android device that hosts the app. Robolectric is the app's host here: the
// README's start command (mvn test -Dtest=StartApp) runs this class, which starts the backend
// replacement (BackendStub) at BuildConfig.BASE_URL, launches MainActivity as the launcher does,
// prints the screen that it shows and saves a screenshot of it to target/start.png.
package com.example.itmda.stubs

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.example.itmda.MainActivity
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val backend = BackendStub()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun startBackend() {
        backend.start()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    @Test
    fun start() {
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val window = compose.activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // captureToImage() waits for a frame callback that Robolectric never delivers; PixelCopy
        // is served by Robolectric under the native graphics mode.
        PixelCopy.request(window, Rect(0, 0, view.width, view.height), bitmap, {}, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
