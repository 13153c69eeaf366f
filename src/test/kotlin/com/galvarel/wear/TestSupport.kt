/*
 * Shared helpers for the Robolectric tests. They read and tap the Compose screen, drive the main
 * looper's clock, feed the Health Services exercise client, and fake the battery broadcast. They
 * also provide a local HTTP server that records every request. Tests call idle to run queued
 * main-thread work, and waitFor when the result comes from another thread, such as an HTTP answer
 * or the start of an exercise.
 */
package com.galvarel.wear

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.DataPointContainer
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseUpdate
import androidx.health.services.client.data.HeartRateAccuracy
import androidx.health.services.client.data.SampleDataPoint
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Reads and taps the composed screen through its semantics tree, as ui-test would. */
class Screen(private val activity: Activity) {
    /**
     * A depth-first search from the decor view for the first view that is a Compose root.
     */
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps each Text as its own node, so labels are matched exactly as
        // composed.
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * A node's text parts are joined. A node with no text gives an empty string, which texts
     * filters out.
     */
    private fun SemanticsNode.text() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString("")

    /** Every text on the screen, in tree order. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /** Taps the clickable that holds [label]. */
    fun click(label: String) {
        var node: SemanticsNode? = nodes().first { it.text() == label }
        // The label's own node is often not clickable, so the nearest ancestor with an OnClick
        // action is the one tapped.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        // Idling after the tap lets the click's effects and the recomposition run before the next
        // read.
        idle()
    }

    /** Shows the pager's page [index]. */
    fun page(index: Int) {
        // The first node that can scroll to an index is taken to be the pager.
        nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(index)
        idle()
    }
}

/** Runs the main looper's due work, then lets [ms] of its clock pass. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Idles, letting [step] ms pass each round, until [done] holds: for work that other threads hand back. */
fun waitFor(step: Long = 0, done: () -> Boolean) {
    // 3,000 rounds with a 10 ms sleep each give other threads at least 30 s of real time before
    // the check fails with "timed out".
    repeat(3_000) { if (done()) return; idle(step); Thread.sleep(10) }
    check(done()) { "timed out" }
}

/** The Health Services stand-in's exercise client: one device for the whole process. */
val exercise get() = HealthServices.getClient(RuntimeEnvironment.getApplication()).exerciseClient

/** Starts HeartRateService as HeartRateService.start has the system do, and waits for its exercise. */
fun startHeartRateService(): ServiceController<HeartRateService> =
    Robolectric.buildService(HeartRateService::class.java).create().startCommand(0, 1)
        .also { waitFor { exercise.exerciseConfig != null } }

/** What the system does with a stopped service: destroys it; then its exercise ends. */
fun ServiceController<HeartRateService>.destroyAndWait() {
    destroy()
    // The exercise config returns to null once the destroyed service has ended its exercise.
    waitFor { exercise.exerciseConfig == null }
}

/** One update of the heart-rate sensor, its samples oldest first. */
fun heartRate(vararg bpm: Double, status: HeartRateAccuracy.SensorStatus = HeartRateAccuracy.SensorStatus.ACCURACY_HIGH) =
    ExerciseUpdate(DataPointContainer(bpm.map { SampleDataPoint(DataType.HEART_RATE_BPM, it, HeartRateAccuracy(status)) }))

/** The watch's sticky battery broadcast. */
fun battery(context: Context, percent: Int, plugged: Int = 0) = context.sendStickyBroadcast(
    Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged),
)

/** The app's server on 127.0.0.1: answers each path from [answers] (200 "{}" otherwise) after [delayMs] and keeps every request. */
class TestServer : Dispatcher() {
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().also { it.dispatcher = this }
    // The base URL without a trailing slash, so a path such as /push can be appended to it.
    val url = server.url("").toString().trimEnd('/')
    // Volatile because dispatch reads it on the server's own thread.
    @Volatile var delayMs = 0L

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        // Answers are keyed by the request's full path.
        val (code, body) = answers[request.path] ?: (200 to "{}")
        // The delay holds back the response headers, which leaves a request waiting for its
        // answer.
        return MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    fun requests(path: String) = requests.filter { it.path == path }

    fun close() = server.shutdown()

    /** Links the watch to this server, as the phone's data item would. */
    fun link(prefs: WearPrefs) {
        prefs.serverUrl = url
        // Token "tok" is what the tests expect to see sent back as "Bearer tok".
        prefs.token = "tok"
        prefs.creator = "cee"
        prefs.creatorName = "Cee"
    }
}
