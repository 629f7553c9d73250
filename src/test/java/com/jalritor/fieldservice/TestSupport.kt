package com.jalritor.fieldservice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.stubs.AndroidKeyStoreStub
import okhttp3.mockwebserver.MockWebServer

/**
 * Shared set-up for the Robolectric tests: the AndroidKeyStore stand-in, the server address saved as
 * the app's own setting (as "Save for sign in" does), and a clean in-memory sign-in state, since
 * RetrofitClient is an object that outlives a single test.
 */
object TestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Saves [server]'s address as the app's server and signs nobody in. */
    fun useServer(server: MockWebServer): String {
        val url = server.url("/").toString()
        AndroidKeyStoreStub.install()
        context.getSharedPreferences("connection", Context.MODE_PRIVATE).edit().putString("url", url).commit()
        RetrofitClient.configure(url)
        RetrofitClient.localAccessAllowed = { true }
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        return url
    }

    /** Puts [user] in memory as signed in with [token], as LoginScreen does after a login reply. */
    fun signIn(user: LoginUser, token: String = "token-1") {
        RetrofitClient.authToken = token
        RetrofitClient.currentUser = user
    }
}
