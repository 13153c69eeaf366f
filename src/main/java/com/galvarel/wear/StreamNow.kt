package com.galvarel.wear

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * One-shot read of `GET /api/device/now` — the device-tier state snapshot.
 * Used by [ViewersComplication] for the complications.
 */
data class StreamNow(
    val live: Boolean,
    val startedAt: Long?,
    val viewers: Int?,
    val steps: Int?,
    val calories: Int?,
    val goalRaised: Double?,
    val goalTarget: Double?,
    val goalSubs: Boolean = false,   // goal is a sub count, not money
    val lastEvent: String? = null,   // text of the most recent event
    val lastEventAt: Long? = null,
) {
    companion object {
        /** Fetch the snapshot; null when there's no token or the call fails. */
        suspend fun fetch(prefs: WearPrefs): StreamNow? = withContext(Dispatchers.IO) {
            // Without a token no request is made, so callers get null just as for a failed call.
            val token = prefs.token ?: return@withContext null
            try {
                http.newCall(
                    Request.Builder()
                        .url("${prefs.serverUrl}/api/device/now")
                        .header("Authorization", "Bearer $token")
                        .build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    // A missing body parses as an empty string, which throws and ends in the catch
                    // below as null.
                    val j = JSONObject(resp.body?.string().orEmpty())
                    val goal = j.optJSONObject("goal")
                    // Remember the creator's name whenever the server sends one.
                    val name = j.optString("displayName")
                    // This write happens on every successful fetch. A blank, absent or JSON-null name
                    // leaves the stored one unchanged.
                    if (name.isNotBlank() && !j.isNull("displayName")) prefs.creatorName = name
                    // The isNull checks turn both absent and JSON-null fields into null, where
                    // optInt/optLong would give 0, as the NaN checks do where optDouble gives NaN.
                    // Calories are rounded, e.g. 212.6 becomes 213.
                    StreamNow(
                        live = j.optBoolean("live"),
                        startedAt = if (j.isNull("startedAt")) null else j.optLong("startedAt"),
                        viewers = if (j.isNull("viewers")) null else j.optInt("viewers"),
                        steps = if (j.isNull("steps")) null else j.optInt("steps"),
                        calories = if (j.isNull("activeCaloriesKcal")) null
                            else Math.round(j.optDouble("activeCaloriesKcal")).toInt(),
                        goalRaised = goal?.optDouble("raised")?.takeUnless { it.isNaN() },
                        goalTarget = goal?.optDouble("target")?.takeUnless { it.isNaN() },
                        goalSubs = goal?.optString("unit") == "subs",
                        lastEvent = j.optJSONObject("lastEvent")?.takeUnless { it.isNull("text") }
                            ?.optString("text")?.takeIf { it.isNotBlank() },
                        lastEventAt = j.optJSONObject("lastEvent")?.optLong("at"),
                    )
                }
            } catch (_: Throwable) { null }
        }

        /**
         * Shared by all fetches; each call waits at most 15 s to connect and 15 s per read.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }
}
