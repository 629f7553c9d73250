package com.jalritor.fieldservice.login

import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScratchBTmpTest {
    @get:Rule val compose = createComposeRule()
    @Test fun show() {
        System.err.println("DIAG pending=" + Snapshot.current.hasPendingChanges() + " mainIdle=" + ShadowLooper.shadowMainLooper().isIdle)
        Thread.getAllStackTraces().forEach { (t, st) -> System.err.println("DIAG thread " + t.name + " " + st.take(6).joinToString(" | ")) }
        val t = Thread { Thread.sleep(20000); System.err.println("DIAG2 pending=" + Snapshot.current.hasPendingChanges()); Thread.getAllStackTraces().forEach { (t, st) -> System.err.println("DIAG2 thread " + t.name + " " + st.take(8).joinToString(" | ")) } }
        t.isDaemon = true; t.start()
        compose.setContent { Text("x") }
        compose.waitForIdle()
    }
}
