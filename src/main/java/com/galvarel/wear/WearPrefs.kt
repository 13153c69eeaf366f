package com.galvarel.wear

import android.content.Context
import androidx.core.content.edit

// Small key-value wrapper around the token + settings this watch app keeps.
class WearPrefs(context: Context) {
    private val sp = context.getSharedPreferences("galvarel_wear", Context.MODE_PRIVATE)

    /**
     * Writing null removes the key, so the getter returns null again.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit { putString("token", v) }

    // Server this watch talks to; falls back to DEFAULT_SERVER_URL when none is stored.
    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
        set(v) = sp.edit { putString("server_url", v) }

    var creator: String?
        get() = sp.getString("creator", null)
        set(v) = sp.edit { putString("creator", v) }

    var creatorName: String?
        get() = sp.getString("creator_name", null)
        set(v) = sp.edit { putString("creator_name", v) }

    // Last status text; empty when none is stored.
    var lastStatus: String
        get() = sp.getString("last_status", "") ?: ""
        set(v) = sp.edit { putString("last_status", v) }

    /**
     * Clears only the link; serverUrl and lastStatus survive, so relinking reuses the stored
     * server.
     */
    fun unlink() {
        // One edit block, so all three removals are applied together.
        sp.edit {
            remove("token")
            remove("creator")
            remove("creator_name")
        }
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://hud-server.example"
    }
}
