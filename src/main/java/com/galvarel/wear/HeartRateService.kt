/*
 * Runs a foreground service that keeps a Health Services walking exercise running only to collect
 * heart-rate samples, and forwards them to the server, the phone and an ongoing-activity status.
 * The exercise callback records each valid sample under a lock into the latest value and a min/max
 * window. Meanwhile sendLoop wakes on an interval, drains that window with takeReading, posts it
 * with the watch battery, and lets the server's reply set the next interval and decide when to
 * stop. Status text for the user goes to prefs.lastStatus; running and currentBpm expose state to
 * other components.
 */
package com.galvarel.wear

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.health.services.client.ExerciseClient
import androidx.health.services.client.ExerciseUpdateCallback
import androidx.health.services.client.HealthServices
import androidx.health.services.client.endExercise
import androidx.health.services.client.startExercise
import androidx.health.services.client.data.Availability
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseLapSummary
import androidx.health.services.client.data.ExerciseType
import androidx.health.services.client.data.ExerciseUpdate
import androidx.health.services.client.data.HeartRateAccuracy
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.wear.ongoing.OngoingActivity
import androidx.wear.ongoing.Status
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import com.galvarel.shared.LiveLane
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Measures the wearer's heart rate continuously and sends it to the server.
 * Runs as a foreground service so its connections and notification survive
 * the user navigating away from the app.
 */
class HeartRateService : LifecycleService() {

    /**
     * Created on first use, which is inside onStartCommand's coroutine or onDestroy.
     */
    private val exerciseClient: ExerciseClient by lazy { HealthServices.getClient(this).exerciseClient }
    private lateinit var prefs: WearPrefs
    private lateinit var liveLane: LiveLane

    /**
     * Guards latestBpm, latestAt, windowMin and windowMax, which the exercise callback writes and
     * takeReading reads and resets from the send loop.
     */
    private val lock = Any()
    private var latestBpm = 0
    private var latestAt = 0L
    /**
     * Starts at Int.MAX_VALUE and 0 so the first sample in a window becomes both min and max.
     */
    private var windowMin = Int.MAX_VALUE
    private var windowMax = 0
    /**
     * Timestamps of the last ongoing-status update and the last phone message, used only for
     * throttling.
     */
    private var ongoingAt = 0L
    private var toPhoneAt = 0L

    private var ongoing: OngoingActivity? = null

    override fun onCreate() {
        super.onCreate()
        prefs = WearPrefs(this)
        // Passes functions rather than the current server URL and token.
        liveLane = LiveLane({ prefs.serverUrl }, { prefs.token })
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Heart rate", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A repeated start command must not start a second exercise or send loop, so it returns at
        // once while running is set.
        if (running) return START_STICKY
        val open = PendingIntent.getActivity(this, 0, Intent(this, WearActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("GALVAREL heart rate")
            .setContentText("Sending heart rate")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setContentIntent(open)
        // Builds the ongoing activity from the same notification builder and applies it before
        // that notification is posted as the foreground notification.
        ongoing =
            OngoingActivity.Builder(applicationContext, NOTIFICATION_ID, builder)
                .setStaticIcon(R.drawable.ic_notification)
                .setTouchIntent(open)
                .setStatus(
                    Status.Builder()
                        .addTemplate("GALVAREL heart rate").build(),
                ).build()
                .apply { apply(applicationContext) }
        // Called synchronously before any coroutine work, because a service started with
        // startForegroundService must enter the foreground promptly.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            builder.build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH,
        )
        running = true
        lifecycleScope.launch {
            try {
                exerciseClient.setUpdateCallback(callback)
                exerciseClient.startExercise(
                    ExerciseConfig.builder(ExerciseType.WALKING)
                        .setDataTypes(setOf(DataType.HEART_RATE_BPM))
                        .setIsAutoPauseAndResumeEnabled(false)
                        .setIsGpsEnabled(false)
                        .build(),
                )
                // Reached only after startExercise returns without throwing; sendLoop then runs
                // until the service stops or the loop returns.
                prefs.lastStatus = "Measuring…"
                sendLoop()
            } catch (e: Exception) {
                // On a failed start, the reason is recorded and the service stops. A stopped
                // service cancels this job, which is no failure.
                if (e is CancellationException) throw e
                // A failed start leaves its reason as the status, so the next screen shows it.
                prefs.lastStatus = "Couldn't start heart rate: ${e.message}"
                stopSelf()
            }
        }
        return START_STICKY
    }

    /** Keep the ongoing-activity status current (throttled to every 15 s). */
    private fun updateOngoing(bpm: Int) {
        val nowMs = System.currentTimeMillis()
        // Example: after an update at 0 s, a sample at 10 s is skipped and one at 16 s updates the
        // status.
        if (nowMs - ongoingAt < 15_000) return
        ongoingAt = nowMs
        // A failing status update is ignored so the sample is still sent on.
        runCatching {
            ongoing?.update(
                applicationContext,
                Status.Builder()
                    .addTemplate("♥ $bpm").build(),
            )
        }
    }

    override fun onDestroy() {
        running = false
        // Resets shared state first so other components stop seeing this service as active.
        currentBpm = 0
        liveLane.close()
        // lifecycleScope is cancelled once the service is destroyed, so ending the exercise runs
        // in its own scope; any failure is ignored.
        CoroutineScope(Dispatchers.Default).launch { runCatching { exerciseClient.endExercise() } }
        super.onDestroy()
    }

    private suspend fun sendLoop() {
        // fast becomes true once the server reports the reading as live; fastUnconfirmedSince
        // marks when live replies stopped arriving (0 while confirmed).
        var fast = false
        var fastUnconfirmedSince = 0L
        var intervalMs = 10_000L
        while (lifecycleScope.isActive) {
            // The wait comes before each post, so the first reading goes out one interval (10 s by
            // default) after the loop starts.
            delay(intervalMs)
            val auth = prefs.token
            if (auth == null) {
                prefs.lastStatus = "Not linked — open GALVAREL on your phone and it links again by itself"
                stopSelf(); return
            }
            val battery = watchBattery(this)
            // Stops only when not charging: 20% unplugged stops, 15% while charging keeps running,
            // and an unreadable battery never stops.
            if (battery != null && !battery.second && battery.first <= LOW_BATTERY_PCT) {
                prefs.lastStatus = "Stopped: watch battery at ${battery.first}%"
                stopSelf(); return
            }
            // With no valid sample yet, nothing is posted and the previous interval is waited
            // again.
            val bpm = takeReading() ?: continue
            try {
                val body = JSONObject().put("heartRate", bpm)
                    .put("fastLane", liveLane.healthy)
                    .also { json ->
                    watchBattery(this)?.let { (battery, charging) ->
                        json.put("status", JSONObject().put("batteryPct", battery).put("charging", charging))
                    }
                }
                val response = post(prefs.serverUrl, auth, body)
                prefs.lastStatus = "Sending"
                Glance.refresh(this)
                // Example: after live replies, a reply without live starts the 5-minute timer;
                // another live reply clears it; still unconfirmed after 5 minutes stops the
                // service.
                if (response.optBoolean("live")) {
                    fastUnconfirmedSince = 0L
                    fast = true
                } else if (fast) {
                    if (fastUnconfirmedSince == 0L) fastUnconfirmedSince = System.currentTimeMillis()
                    if (System.currentTimeMillis() - fastUnconfirmedSince >= STOP_AFTER_STREAM_ENDS_MS) {
                        prefs.lastStatus = "Stopped: the stream ended"
                        stopSelf()
                        return
                    }
                }
                // The server picks the next wait, limited to 5–120 s: 2 000 becomes 5 000 and a
                // missing value gives 10 000.
                intervalMs = response.optLong("nextIntervalMs", 10_000L).coerceIn(5_000L, 120_000L)
                // While a live stream is unconfirmed the wait is capped at 60 s, so the 5-minute
                // stop is checked often: 120 000 becomes 60 000.
                if (fast && fastUnconfirmedSince != 0L) intervalMs = minOf(intervalMs, 60_000L)
            } catch (e: UnlinkedException) {
                // The server rejected the token — forget it so no more requests go out.
                prefs.unlink()
                prefs.lastStatus = "This watch was removed from GALVAREL — link it again from the phone"
                stopSelf(); return
            } catch (e: Exception) {
                // A service stopped during the post cancels it, which is no failure.
                if (e is CancellationException) throw e
                // HTTP errors, timeouts and unreadable replies all land here and retry after
                // RETRY_MS regardless of the server's last interval.
                prefs.lastStatus = "No connection — retrying"
                intervalMs = RETRY_MS
            }
        }
    }

    // Pull one reading: the latest sample plus the min/max over all samples since
    // the last reading. Resets the window for the next interval.
    private fun takeReading(): JSONObject? = synchronized(lock) {
        // Nothing is sent until the first valid sample. After that, latestBpm and latestAt are
        // kept across readings, so an interval with no new sample still posts the last value,
        // as its min and max too. Otherwise the latest sample is in the window and changes neither.
        if (latestBpm <= 0) return null
        val reading = JSONObject()
            .put("bpm", latestBpm)
            .put("at", latestAt)
            .put("min", minOf(windowMin, latestBpm))
            .put("max", maxOf(windowMax, latestBpm))
        // Resetting under the same lock means a sample arriving after this is counted in the next
        // window, never lost between read and reset.
        windowMin = Int.MAX_VALUE
        windowMax = 0
        reading
    }

    // Posts one telemetry batch; a 401 means this watch is no longer linked.
    private suspend fun post(serverUrl: String, auth: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$serverUrl/api/device/telemetry")
            .header("Authorization", "Bearer $auth")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            if (response.code == 401) throw UnlinkedException()
            check(response.isSuccessful) { "HTTP ${response.code}" }
            // A missing or empty body becomes "", which JSONObject rejects with JSONException, so
            // the caller treats it as a failed post.
            JSONObject(response.body?.string().orEmpty())
        }
    }

    private class UnlinkedException : Exception()

    // Forward readings to the connected phones while the phone has asked for them,
    // at most every 2 s.
    private fun toPhone(bpm: Int) {
        val nowMs = System.currentTimeMillis()
        /**
         * Sends only before phoneWantsUntil, and at most once per 2 s, for example samples at 0, 1
         * and 2.5 s send at 0 and 2.5 s.
         */
        if (nowMs > phoneWantsUntil || nowMs - toPhoneAt < 2_000) return
        toPhoneAt = nowMs
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // Tasks.await blocks, which is why this runs on Dispatchers.IO; any failure is
                // dropped.
                val nodes = Tasks.await(Wearable.getNodeClient(this@HeartRateService).connectedNodes)
                val messages = Wearable.getMessageClient(this@HeartRateService)
                for (node in nodes) {
                    Tasks.await(messages.sendMessage(node.id, HR_PATH, bpm.toString().toByteArray()))
                }
            }
        }
    }

    private val callback = object : ExerciseUpdateCallback {
        override fun onExerciseUpdateReceived(update: ExerciseUpdate) {
            // Takes the newest sample not marked UNRELIABLE or NO_CONTACT; a sample whose accuracy
            // is not a HeartRateAccuracy casts to null and is accepted.
            val point = update.latestMetrics.getData(DataType.HEART_RATE_BPM)
                .lastOrNull { (it.accuracy as? HeartRateAccuracy)?.sensorStatus !in
                    setOf(HeartRateAccuracy.SensorStatus.UNRELIABLE, HeartRateAccuracy.SensorStatus.NO_CONTACT) }
                ?: return
            val bpm = point.value.toInt()
            // A zero or negative value is never stored, so latestBpm > 0 marks that a real sample
            // has arrived.
            if (bpm <= 0) return
            synchronized(lock) {
                latestBpm = bpm
                latestAt = System.currentTimeMillis()
                windowMin = minOf(windowMin, bpm)
                windowMax = maxOf(windowMax, bpm)
            }
            // Set outside the lock; it is volatile and read only as a single value.
            currentBpm = bpm
            updateOngoing(bpm)
            liveLane.heartRate(bpm)
            toPhone(bpm)
        }
        override fun onAvailabilityChanged(dataType: DataType<*, *>, availability: Availability) {}
        override fun onLapSummaryReceived(lapSummary: ExerciseLapSummary) {}
        override fun onRegistered() {}
        // Only registration failure is reported; other callback events are ignored.
        override fun onRegistrationFailed(throwable: Throwable) {
            prefs.lastStatus = "Heart rate unavailable: ${throwable.message}"
        }
    }

    companion object {
        /**
         * Set only by this service; volatile so other threads and components see the change
         * without locking.
         */
        @Volatile var running = false
            private set

        // Latest heart rate (BPM); 0 while the service is off or hasn't seen a reading yet.
        @Volatile var currentBpm = 0
            private set

        // Readings are forwarded to the phone until this time (epoch ms).
        @Volatile var phoneWantsUntil = 0L

        const val HR_PATH = "/galvarel/hr"
        const val PHONE_WANTS_PATH = "/galvarel/hr-want"
        private const val CHANNEL = "heart_rate"
        private const val NOTIFICATION_ID = 1

        /**
         * Battery percentage at or below which an unplugged watch stops sending.
         */
        const val LOW_BATTERY_PCT = 20
        private const val STOP_AFTER_STREAM_ENDS_MS = 5 * 60 * 1000L
        private const val RETRY_MS = 15_000L

        /**
         * One shared client for all posts; a slow server fails after 15 s to connect or 20 s
         * waiting for data.
         */
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        /** The watch's battery as (percent, charging), or null if it can't be read. */
        fun watchBattery(context: Context): Pair<Int, Boolean>? {
            // A null receiver returns the current sticky battery broadcast without registering
            // anything.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Rejects missing or invalid extras rather than dividing by a zero scale.
            if (level < 0 || scale <= 0) return null
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            // Integer division rounds down: level 45 of scale 50 gives 90, level 1 of 3 gives 33.
            return (level * 100 / scale) to (plugged != 0)
        }

        /**
         * The service must then call startForeground promptly, which onStartCommand does before
         * any other work.
         */
        fun start(context: Context) = ContextCompat.startForegroundService(context, Intent(context, HeartRateService::class.java))

        /**
         * Returns whether a running service was asked to stop.
         */
        fun stop(context: Context): Boolean = context.stopService(Intent(context, HeartRateService::class.java))
    }
}
