/*
 * Keeps the signed-in token, user and server across launches. save serializes them to JSON with
 * Gson, encrypts with a keystore AES/GCM key and writes the IV and ciphertext to the "session"
 * preferences. restore reverses those steps and hands the values to RetrofitClient. clear tears
 * down everything tied to the account. invalidate clears only when the account still matches, and
 * raises the Compose-observable reauthenticationRequired flag that save and clear reset.
 */
package com.jalritor.fieldservice.network

import android.content.Context
import android.content.Intent
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.DutyLocationService
import com.jalritor.fieldservice.JobReminders
import com.jalritor.fieldservice.StaffNotifications
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Persists the signed-in session in SharedPreferences, encrypted with an
 * AES/GCM key held in the Android keystore.
 */
object SessionStore {
    /**
     * Compose state, so UI reading it recomposes when it changes; only a successful invalidate
     * sets it to true.
     */
    var reauthenticationRequired by mutableStateOf(false)
        private set

    fun invalidate(context: Context, expected: BackgroundJobSync.Account): Boolean {
        // Returns false and changes nothing when the current account differs from expected, so a
        // caller holding an older account cannot sign out a newer one.
        if (BackgroundJobSync.account() != expected) return false
        clear(context)
        // Must follow clear, because clear resets this flag to false.
        reauthenticationRequired = true
        return true
    }

    /**
     * Reuses the keystore entry under alias "mmes_session" and generates one on first use; the key
     * material stays inside AndroidKeyStore, and GCM with no padding matches the cipher
     * transformation used in save and restore.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("mmes_session", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "mmes_session",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    fun save(context: Context) {
        try {
            val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
            // Throws when nobody is signed in; the catch below turns that into
            // SessionPersistenceException.
            val token = requireNotNull(RetrofitClient.authToken)
            val user = requireNotNull(RetrofitClient.currentUser)
            val encrypted = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // No IV is passed, so the cipher creates one; it is read back through encrypted.iv
                // and stored next to the ciphertext.
                init(Cipher.ENCRYPT_MODE, key())
            }
            val value = Gson().toJson(Session(token, user, normalizeServerUrl(RetrofitClient.baseUrl)))
                .toByteArray(Charsets.UTF_8)
            val ciphertext = encrypted.doFinal(value)
            // commit writes synchronously and returns false on failure, which check turns into an
            // exception so a lost write is never reported as success.
            check(
                prefs.edit()
                    .putString("iv", Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))
                    .putString("data", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .commit(),
            )
            reauthenticationRequired = false
        } catch (e: Exception) {
            // Best-effort wipe so no mismatched iv/data pair is left behind; runCatching stops a
            // failure here from replacing the rethrown SessionPersistenceException.
            runCatching {
                context.getSharedPreferences("session", Context.MODE_PRIVATE)
                    .edit().clear().commit()
            }
            throw SessionPersistenceException()
        }
    }

    fun restore(context: Context) {
        // Any exception in this block, such as a lost key, a bad GCM tag or malformed JSON, ends
        // in a full clear, signing the user out.
        runCatching {
            val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
            // runCatching is inline, so this return exits restore itself: with nothing saved, no
            // clear runs and no state changes.
            val iv = prefs.getString("iv", null) ?: return
            val data = prefs.getString("data", null) ?: return
            val session = Gson().fromJson(
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    // The 128-bit tag length and the stored IV must match what encryption used, or
                    // doFinal throws.
                    init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
                    doFinal(Base64.decode(data, Base64.NO_WRAP)).toString(Charsets.UTF_8)
                },
                Session::class.java,
            )
            // Defensive parsing: malformed local state becomes signed-out.
            require(session.token.isNotBlank() && session.user.id.isNotBlank())
            // The URL saved under "connection" is passed with the session's own server to
            // restoredSessionServer, and RetrofitClient is configured before the token and user
            // are set.
            val installServer = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
                .getString("url", null)
            RetrofitClient.configure(restoredSessionServer(installServer, session.server))
            RetrofitClient.authToken = session.token
            RetrofitClient.currentUser = session.user
        }.onFailure { clear(context) }
    }

    /**
     * Stops notifications, the duty location service, background sync and reminders, then drops
     * the in-memory credentials and synchronously empties four preference files; the "connection"
     * file is not in the list, so its URL is kept.
     */
    fun clear(context: Context) {
        reauthenticationRequired = false
        StaffNotifications.cancelAccount(context)
        context.stopService(Intent(context, DutyLocationService::class.java))
        BackgroundJobSync.cancel(context)
        JobReminders.cancelAll(context)
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        listOf("session", "jobs_cache", "reminders", "duty_fix").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE)
                .edit().clear().commit()
        }
    }

    /**
     * The JSON shape that save writes and restore reads; server is nullable and goes to
     * restoredSessionServer together with the install URL.
     */
    private data class Session(
        val token: String,
        val user: LoginUser,
        val server: String? = null,
    )
}
