package com.jalritor.fieldservice.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.jalritor.fieldservice.MainActivity
import com.jalritor.fieldservice.TestSupport
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchATmpTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Test fun launch() {
        val server = MockWebServer(); server.start(); TestSupport.useServer(server)
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForIdle() }
        server.shutdown()
    }
}
