/*
 * Drives HeartRateService, LinkListenerService and LiveLane against the test server, the exercise
 * client the tests read, and a shadowed Wearable data layer. Each test links prefs, starts the
 * service through startHeartRateService, feeds it heart-rate updates, and moves the main looper's
 * clock with idle. It then uses waitFor to wait for the posts, pushes and status lines that other
 * threads produce. Any service still running at the end is destroyed in tearDown, so the
 * process-wide exercise ends before the next test begins.
 */
package com.galvarel.wear

import android.content.Context
import android.net.Uri
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.HeartRateAccuracy.SensorStatus.UNRELIABLE
import androidx.wear.ongoing.OngoingActivity
import com.galvarel.shared.LiveLane
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.CopyOnWriteArrayList

/** Play services' data layer as the phone's side of it: one connected phone that keeps what it is sent. */
@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        /**
         * Shared by every mocked message client in the process. Each entry reads "node path
         * payload", such as "phone /galvarel/hr 91".
         */
        val sent = CopyOnWriteArrayList<String>()

        @JvmStatic @Implementation
        fun getNodeClient(context: Context): NodeClient = mock(NodeClient::class.java).also {
            // The node client always reports one connected node, whose id is "phone".
            val phone = mock(Node::class.java).also { n -> `when`(n.id).thenReturn("phone") }
            `when`(it.connectedNodes).thenReturn(Tasks.forResult(listOf(phone)))
        }

        @JvmStatic @Implementation
        fun getMessageClient(context: Context): MessageClient = mock(MessageClient::class.java).also {
            // Every sent message is recorded and answered with a task that has already completed,
            // so senders never wait.
            `when`(it.sendMessage(anyString(), anyString(), any())).thenAnswer { call ->
                sent += "${call.arguments[0]} ${call.arguments[1]} ${String(call.arguments[2] as ByteArray)}"
                Tasks.forResult(0)
            }
        }
    }
}

// The app's own classes read Robolectric's clock here, so minutes pass at once.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.galvarel"], shadows = [ShadowWearable::class])
class HeartRateServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = WearPrefs(app)
    private val server = TestServer()
    /**
     * Services this test started and hasn't stopped yet.
     */
    private val running = mutableListOf<ServiceController<HeartRateService>>()

    @Before
    fun setUp() {
        idle(60_000) // the clock starts at 0.1 s; a real one is well past the first minute
        battery(app, 80)
        // A minted ticket gives pushes a URL on this same server, at /push, and an expiry far
        // beyond the test clock.
        server.answers["/api/device/live-ticket"] = 200 to """{"ticket":"tk1","pushUrl":"${server.url}/push","expiresAt":9000000000000}"""
    }

    @After
    fun tearDown() {
        // Copied first, since stop removes each controller from the list being walked.
        running.toList().forEach(::stop)
        server.close()
    }

    private fun start() = startHeartRateService().also { running += it }

    private fun stop(controller: ServiceController<HeartRateService>) {
        running -= controller
        controller.destroyAndWait()
    }

    private fun telemetry() = server.requests("/api/device/telemetry")

    /**
     * Builds a changed data event for a data item at path, as the phone's data layer would deliver
     * it, with the given string values in its data map.
     */
    private fun changed(path: String, vararg values: Pair<String, String>): DataEvent {
        val request = PutDataMapRequest.create(path).apply { values.forEach { (k, v) -> dataMap.putString(k, v) } }.asPutDataRequest()
        val item = mock(DataItem::class.java)
        `when`(item.uri).thenReturn(Uri.parse("wear://phone$path"))
        `when`(item.data).thenReturn(request.data)
        `when`(item.freeze()).thenReturn(item)
        return mock(DataEvent::class.java).also {
            `when`(it.type).thenReturn(DataEvent.TYPE_CHANGED)
            `when`(it.dataItem).thenReturn(item)
        }
    }

    /**
     * Delivers the events to the listener in one buffer, in the order given.
     */
    private fun LinkListenerService.receive(vararg events: DataEvent) =
        onDataChanged(mock(DataEventBuffer::class.java).also { `when`(it.iterator()).thenReturn(events.toMutableList().iterator()) })

    @Test
    fun linkFromThePhone() {
        val listener = Robolectric.setupService(LinkListenerService::class.java)
        // An item at another path is ignored, and a link item without a token leaves prefs
        // untouched, the server URL included.
        listener.receive(changed("/galvarel/other", "token" to "x"), changed("/galvarel/link", "serverUrl" to "http://x"))
        assertNull(prefs.token)
        assertEquals(WearPrefs.DEFAULT_SERVER_URL, prefs.serverUrl)

        listener.receive(changed("/galvarel/link", "token" to "tok", "serverUrl" to "http://s", "creator" to "cee", "creatorName" to "Cee"))
        assertEquals(listOf("tok", "http://s", "cee", "Cee", "Linked — tap Start"),
            listOf(prefs.token, prefs.serverUrl, prefs.creator, prefs.creatorName, prefs.lastStatus))
    }

    @Test
    fun measuresAndPostsAtTheServersPace() {
        server.link(prefs)
        server.answers["/api/device/telemetry"] = 200 to """{"live":true,"nextIntervalMs":1000}"""
        val controller = start()
        val service = controller.get()
        // Once started, the service runs in the foreground with the app's notification icon,
        // publishes an ongoing activity, and asks the exercise client for heart rate alone.
        assertEquals(R.drawable.ic_notification, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        assertNotNull(OngoingActivity.recoverOngoingActivity(service))
        assertEquals(setOf(DataType.HEART_RATE_BPM), exercise.exerciseConfig!!.dataTypes)

        exercise.deliver(heartRate(70.0))
        exercise.deliver(heartRate(75.9, 80.0))
        exercise.deliver(heartRate(200.0, status = UNRELIABLE))
        // The reading is the newest reliable sample. That is 70 first, then 75.9 and 80 in one
        // update, while the unreliable 200 is ignored.
        assertEquals(80, HeartRateService.currentBpm)

        // The fast lane mints a ticket with the watch's token and pushes with the ticket.
        waitFor { server.requests("/push").isNotEmpty() }
        assertEquals("Bearer tok", server.requests("/api/device/live-ticket").single().getHeader("Authorization"))
        val push = server.requests("/push").first()
        assertEquals("Bearer tk1", push.getHeader("Authorization"))
        // The first push carries whichever sample was the latest when it left.
        assertTrue(JSONObject(push.body.readUtf8()).getJSONObject("hr").getInt("bpm") in listOf(70, 80))
        Thread.sleep(500) // the push's answer lands

        idle(10_000)
        waitFor { prefs.lastStatus == "Sending" }
        val post = telemetry().single()
        assertEquals("Bearer tok", post.getHeader("Authorization"))
        val body = JSONObject(post.body.readUtf8())
        val reading = body.getJSONObject("heartRate")
        // The post sums up the window: the latest bpm of 80, with a min of 70 and a max of 80 from
        // the samples seen before it.
        assertEquals(listOf(80, 70, 80), listOf(reading.getInt("bpm"), reading.getInt("min"), reading.getInt("max")))
        assertTrue(reading.getLong("at") > 0)
        // fastLane is true here, after the push above was answered.
        assertTrue(body.getBoolean("fastLane"))
        assertEquals("""{"batteryPct":80,"charging":false}""", body.getJSONObject("status").toString())

        idle(4_999) // nextIntervalMs 1000 is raised to 5 s
        assertEquals(1, telemetry().size)
        idle(1)
        waitFor { telemetry().size == 2 }
        // No sample came in that interval: the window is the last value alone.
        val again = JSONObject(telemetry()[1].body.readUtf8()).getJSONObject("heartRate")
        assertEquals(listOf(80, 80, 80), listOf(again.getInt("bpm"), again.getInt("min"), again.getInt("max")))

        // Stopped while a post waits for its answer: that is no failed post.
        server.delayMs = 500
        waitFor(step = 1_000) { telemetry().size == 3 }
        stop(controller)
        // Stopping resets the shared current reading to 0.
        assertEquals(0, HeartRateService.currentBpm)
        Thread.sleep(1_000)
        idle()
        assertEquals("Sending", prefs.lastStatus)
    }

    @Test
    fun stopsWithAStatusLine() {
        // Starts the service after setUp, feeds it one sample, and lets the clock run until the
        // service stops itself. It then checks the status line the service left.
        fun stopsWith(status: String, setUp: () -> Unit) {
            setUp()
            val controller = start()
            exercise.deliver(heartRate(90.0))
            waitFor(step = 1_000) { shadowOf(controller.get()).isStoppedBySelf }
            assertEquals(status, prefs.lastStatus)
            stop(controller)
        }
        stopsWith("Not linked — open GALVAREL on your phone and it links again by itself") { prefs.unlink() }
        // A battery at 20% is too low to keep measuring.
        stopsWith("Stopped: watch battery at 20%") { server.link(prefs); battery(app, 20) }
        stopsWith("This watch was removed from GALVAREL — link it again from the phone") {
            battery(app, 80)
            server.answers["/api/device/telemetry"] = 401 to ""
        }
        // The 401 from telemetry also cleared the stored token.
        assertNull(prefs.token)

        // A stream that stops being live stops the service five minutes later, posting at least once a minute.
        server.link(prefs)
        server.answers["/api/device/telemetry"] = 200 to """{"live":true}"""
        val controller = start()
        exercise.deliver(heartRate(90.0))
        idle(10_000)
        waitFor { prefs.lastStatus == "Sending" }
        val before = telemetry().size
        // The server now says the stream isn't live and asks for a two-minute interval.
        server.answers["/api/device/telemetry"] = 200 to """{"live":false,"nextIntervalMs":120000}"""
        waitFor(step = 5_000) { shadowOf(controller.get()).isStoppedBySelf }
        assertEquals("Stopped: the stream ended", prefs.lastStatus)
        // Six or more posts over those five minutes show that the two-minute interval was not
        // followed.
        assertTrue(telemetry().size - before >= 6)
        stop(controller)
    }

    @Test
    fun failedPostRetries() {
        server.link(prefs)
        // Every telemetry post fails with a server error.
        server.answers["/api/device/telemetry"] = 500 to ""
        val controller = start()
        exercise.deliver(heartRate(90.0))
        idle(10_000)
        waitFor { prefs.lastStatus == "No connection — retrying" }
        // After a failure the next post waits 15 s: there is nothing at 14,999 ms, and a second
        // post comes one ms later.
        idle(14_999)
        assertEquals(1, telemetry().size)
        idle(1)
        waitFor { telemetry().size == 2 }
        // A failing server doesn't stop the service.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        stop(controller)
    }

    @Test
    fun liveLaneMintsAgainAfterA401AtMostOnceAMinute() {
        // Every push is refused as unauthorized.
        server.answers["/push"] = 401 to ""
        // A lane built straight from a server URL provider and a token provider, without the
        // service.
        val lane = LiveLane({ server.url }, { "tok" })
        lane.heartRate(80)
        waitFor { server.requests("/push").size == 1 }
        lane.heartRate(81)
        Thread.sleep(300)
        // After the 401, no new ticket is minted within the minute, the next reading isn't pushed
        // at all, and the lane reports itself unhealthy.
        assertEquals(1, server.requests("/api/device/live-ticket").size)
        assertEquals(1, server.requests("/push").size)
        assertFalse(lane.healthy)

        // Once a minute of test clock has passed, the next reading mints a second ticket and is
        // pushed and accepted, and the lane becomes healthy again.
        idle(60_000)
        server.answers["/push"] = 200 to "{}"
        lane.heartRate(82)
        waitFor { server.requests("/push").size == 2 }
        assertEquals(2, server.requests("/api/device/live-ticket").size)
        waitFor { lane.healthy }
        lane.close()
    }

    @Test
    fun heartRateToThePhoneWhileItAsks() {
        server.link(prefs)
        val controller = start()
        exercise.deliver(heartRate(90.0))
        // Until the phone asks, no heart rate is sent to it.
        assertTrue(ShadowWearable.sent.isEmpty())

        val want = mock(MessageEvent::class.java).also { `when`(it.path).thenReturn(HeartRateService.PHONE_WANTS_PATH) }
        // The phone's request arrives at the listener service as a message on PHONE_WANTS_PATH.
        Robolectric.setupService(LinkListenerService::class.java).onMessageReceived(want)
        exercise.deliver(heartRate(91.0))
        exercise.deliver(heartRate(92.0)) // within 2 s of the last
        idle(2_000)
        exercise.deliver(heartRate(93.0))
        waitFor { ShadowWearable.sent.size == 2 }
        // Readings go out at most once every 2 s: 91 is sent, 92 is dropped, and 93 follows once 2
        // s of test clock have passed.
        assertEquals(setOf("phone /galvarel/hr 91", "phone /galvarel/hr 93"), ShadowWearable.sent.toSet())

        idle(30_000)
        exercise.deliver(heartRate(94.0))
        Thread.sleep(200)
        // After 30 more seconds of test clock the phone's request has lapsed, and 94 is not sent.
        assertEquals(2, ShadowWearable.sent.size)
        stop(controller)
    }
}
