package com.jalritor.fieldservice.start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalritor.fieldservice.stubs.AndroidKeyStoreStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app the way its host does, from the manifest's launcher
 * intent, with the server given as -Dmmes.server saved as the app's own server setting; prints the
 * texts of the first screen and writes a screenshot to target/start-screen.png.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val server = System.getProperty("mmes.server", "http://127.0.0.1:8089/")
        context.getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putString("url", server).commit()
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        val scenario = ActivityScenario.launch<android.app.Activity>(launch)
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen (server $server):")
        texts.forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
