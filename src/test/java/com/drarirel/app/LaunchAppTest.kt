/*
 * Starts MainActivity on a 360x640dp xhdpi screen with native graphics against a local backend. It
 * checks that the connect button's text exists, prints the semantics tree and saves a PNG
 * screenshot.
 */
package com.drarirel.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: MainActivity with the backend stand-in; prints the screen and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchAppTest {
    /**
     * Neither field is a rule on its own; the chain below orders them.
     */
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun startsOnTheHomeScreen() {
        compose.onNodeWithText("Подключить").assertExists()
        println(compose.onRoot().printToString())
        // The parent directory is created when missing, and each run overwrites the file.
        val shot = File("target/screenshots/MainActivity.png").apply { parentFile?.mkdirs() }
        shot.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
