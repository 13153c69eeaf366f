/*
 * Buffers the latest heart rate, speed, position and motion readings and pushes them as one JSON
 * POST from a background IO coroutine. Each setter overwrites its slot under the lock and then
 * signals the channel, so a burst of readings collapses into one flush that drains every slot.
 * Before posting, flush gets a push URL and short-lived ticket by exchanging the bearer token, and
 * reuses them until shortly before expiry. A successful push refreshes the time behind healthy.
 */
package com.galvarel.shared

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Small push client for live readings. Every setter stores the latest value and signals a
 * conflated wake channel; a single background coroutine sends the buffered values, pausing
 * briefly after a failed send.
 */
class LiveLane(
    private val serverUrl: () -> String,
    private val token: () -> String?,
) {
    private data class Position(val lat: Double, val lon: Double, val headingDeg: Double?, val at: Long)

    /**
     * The IO dispatcher suits flush, which makes blocking OkHttp execute calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With a conflated channel, trySend does not suspend, and signals sent before the loop reads
     * them merge into one wake.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val lock = Any()

    /**
     * Each slot pairs a value with its epoch-millis timestamp, and null means nothing new since
     * the last flush.
     */
    private var heartRate: Pair<Int, Long>? = null
    private var speed: Triple<Double, Double?, Long>? = null
    private var position: Position? = null
    private var motion: Pair<String, Long>? = null

    /**
     * Ticket state is read and written only from the flush coroutine, so it is not guarded by the
     * lock.
     */
    private var ticket: String? = null
    private var pushUrl: String? = null
    private var ticketExpiresAt = 0L
    private var ticketRetryAt = 0L

    /**
     * This is false until the first successful push, since lastOkAt starts at 0.
     */
    val healthy: Boolean get() = System.currentTimeMillis() - lastOkAt < 60_000

    /**
     * It is written on the IO thread and may be read through healthy from any thread.
     */
    @Volatile
    private var lastOkAt = 0L

    init {
        scope.launch {
            for (ignored in wake) {
                // Network or JSON exceptions from flush end up here, and readings already drained
                // by that flush are not restored.
                runCatching { flush() }.onFailure { delay(FAILURE_PAUSE_MS) }
            }
        }
    }

    fun heartRate(bpm: Int, at: Long = System.currentTimeMillis()) {
        synchronized(lock) { heartRate = bpm to at }
        wake.trySend(Unit)
    }

    fun speed(kmh: Double, altitudeM: Double?, at: Long) {
        synchronized(lock) { speed = Triple(kmh, altitudeM, at) }
        wake.trySend(Unit)
    }

    fun position(lat: Double, lon: Double, headingDeg: Double?, at: Long) {
        synchronized(lock) { position = Position(lat, lon, headingDeg, at) }
        wake.trySend(Unit)
    }

    fun motion(state: String, at: Long = System.currentTimeMillis()) {
        synchronized(lock) { motion = state to at }
        wake.trySend(Unit)
    }

    fun close() {
        scope.cancel()
    }

    private fun flush() {
        // Clearing the slots means each reading is sent at most once, and a setter call during the
        // send triggers a fresh wake.
        val (hr, sp, pos) = synchronized(lock) {
            val out = Triple(heartRate, speed, position)
            heartRate = null; speed = null; position = null
            out
        }
        val mo = synchronized(lock) {
            val out = motion
            motion = null
            out
        }
        val now = System.currentTimeMillis()
        // Ages are relative to now, so a reading stamped 1000 and flushed at 1400 gets ageMs 400,
        // and future stamps clamp to 0.
        val body = JSONObject().apply {
            hr?.let { (bpm, at) ->
                put("hr", JSONObject().put("bpm", bpm).put("ageMs", (now - at).coerceAtLeast(0)))
            }
            sp?.let { (kmh, alt, at) ->
                put("speed", JSONObject().put("kmh", kmh).put("ageMs", (now - at).coerceAtLeast(0))
                    .apply { if (alt != null) put("altM", alt) })
            }
            pos?.let { p ->
                put("pos", JSONObject().put("lat", p.lat).put("lon", p.lon)
                    .put("ageMs", (now - p.at).coerceAtLeast(0))
                    .apply { if (p.headingDeg != null) put("headingDeg", p.headingDeg) })
            }
            mo?.let { (state, at) ->
                put("motion", JSONObject().put("state", state).put("ageMs", (now - at).coerceAtLeast(0)))
            }
        }
        // An empty batch sends nothing and mints no ticket.
        if (body.length() == 0) return
        val (url, tk) = ticket() ?: return
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $tk")
            .post(body.toString().toRequestBody(JSON)).build()
        // A 401 zeroes the expiry so the next ticket call remints, and other failures leave
        // lastOkAt unchanged.
        http.newCall(request).execute().use { response ->
            if (response.code == 401) ticketExpiresAt = 0L // force a fresh ticket on the next flush
            if (response.isSuccessful) lastOkAt = System.currentTimeMillis()
        }
    }

    private fun ticket(): Pair<String, String>? {
        val now = System.currentTimeMillis()
        // A cached ticket is reused only while now is more than 60 s before expiresAt, so an
        // expiresAt of 100000 holds until 40000.
        ticket?.let { tk ->
            pushUrl?.let { url ->
                if (now < ticketExpiresAt - 60_000) return url to tk
            }
        }
        if (now < ticketRetryAt) return null // at most one mint attempt per minute
        // The gate is set before the request, so a failed or throwing mint also waits a minute.
        ticketRetryAt = now + 60_000
        val bearer = token() ?: return null
        val request = Request.Builder().url("${serverUrl()}/api/device/live-ticket")
            .header("Authorization", "Bearer $bearer")
            .post("{}".toRequestBody(JSON)).build()
        val minted = http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use false
            // A missing body parses an empty string, which throws JSONException.
            val json = JSONObject(response.body?.string() ?: "")
            val t = json.optString("ticket").ifBlank { return@use false }
            ticket = t
            val p = json.optString("pushUrl").ifBlank { return@use false }
            pushUrl = p
            // A missing expiresAt gives 0, so that ticket is treated as expired on the next flush.
            ticketExpiresAt = json.optLong("expiresAt")
            true
        }
        return if (minted) pushUrl!! to ticket!! else null
    }

    companion object {
        private const val FAILURE_PAUSE_MS = 3_000L
        private val JSON = "application/json".toMediaType()
        private val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
