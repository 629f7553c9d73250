/*
 * Tests the work transfer panel's encrypted export and import of the job_drafts preferences under
 * Robolectric. The registry answers every picker launch at once with one content URI. The shadow
 * content resolver maps that URI's output and input streams to one temp file, so Save to file
 * writes it and Open file reads the same bytes back. setUp seeds one draft and hosts
 * WorkTransferPanel with that registry. export waits for the verified message, while open leaves
 * the waiting to its caller.
 */
package com.jalritor.fieldservice.login

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.login.WorkTransferPanel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf

/** "Move saved work": the panel's file pickers answer with one file that stands in for the SAF document. */
@RunWith(RobolectricTestRunner::class)
class WorkTransferTest {
    @get:Rule val compose = createComposeRule()
    private val file = File.createTempFile("saved-work", ".mmeswork").apply { deleteOnExit() }
    private val uri = Uri.parse("content://documents/saved-work.mmeswork")
    private val drafts get() = TestSupport.context.getSharedPreferences("job_drafts", Context.MODE_PRIVATE)

    /**
     * onLaunch ignores the contract and input and returns the URI through dispatchResult, so the
     * panel's callback runs as if the user had picked that document.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, uri)
        }
    }

    @Before fun setUp() {
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        // A new FileOutputStream truncates the file, so each save replaces the previous export.
        shadowOf(TestSupport.context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(TestSupport.context.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // clear in the same edit takes effect before the put, leaving exactly one record; that is
        // the 1 the import prompt later counts.
        drafts.edit().clear().putString("draft-7", """{"customerName":"Asha","notes":"Pump check"}""").commit()
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { WorkTransferPanel() }
        }
    }

    @After fun tearDown() {
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        // Lets Compose's global snapshot manager take in these writes now: left pending past the
        // test, they would stop later tests' compositions from ever going idle.
        ShadowLooper.idleMainLooper()
    }

    private fun typePassword(password: String) =
        compose.onNode(hasText("File password") and hasSetTextAction()).performTextInput(password)

    /**
     * Matches by substring, so a longer message that contains the text also counts.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun export(password: String) {
        typePassword(password)
        compose.onNodeWithText("Save to file").performClick()
        waitForText("Encrypted file saved and verified.")
    }

    /**
     * Does not wait: each caller waits for the outcome it expects, either the prompt or an error.
     */
    private fun open(password: String) {
        typePassword(password)
        compose.onNodeWithText("Open file").performClick()
    }

    @Test fun exportImportsIntoASignedOutInstall() {
        export("correct horse battery")
        // A fresh install holds none of the saved work.
        drafts.edit().clear().commit()
        open("correct horse battery")
        waitForText("Import saved work?")
        // The prompt counts the single seeded draft.
        compose.onNodeWithText("1 records.", substring = true).assertExists()
        compose.onNodeWithText("Import").performClick()
        waitForText("1 records imported.")
        // The imported value must equal the seeded JSON exactly.
        assertEquals("""{"customerName":"Asha","notes":"Pump check"}""", drafts.getString("draft-7", null))
    }

    @Test fun shortOrWrongPasswordAndSignedInImportAreRefused() {
        // performTextInput appends, so eleven characters leave both buttons disabled. The later
        // "s" makes "eleven chars", twelve characters, which saving accepts.
        typePassword("eleven char")
        compose.onNodeWithText("Save to file").assertIsNotEnabled()
        compose.onNodeWithText("Open file").assertIsNotEnabled()
        typePassword("s")
        compose.onNodeWithText("Save to file").performClick()
        waitForText("Encrypted file saved and verified.")
        // Emptying the drafts lets the end of the test show that no refused import wrote anything.
        drafts.edit().clear().commit()

        // A password other than the one used to save is reported with one combined message for
        // wrong password or damaged file.
        open("another password")
        waitForText("Password is incorrect or the file is damaged.")

        // With someone signed in, the panel still decrypts and prompts, but the import is then
        // refused and draft-7 stays absent.
        TestSupport.signIn(LoginUser("u-1", "T100", "Tara Tech", "FIELD_TECHNICIAN"))
        open("eleven chars")
        waitForText("Import saved work?")
        compose.onNodeWithText("Import").performClick()
        waitForText("Sign out before importing saved work.")
        assertEquals(null, drafts.getString("draft-7", null))
    }
}
