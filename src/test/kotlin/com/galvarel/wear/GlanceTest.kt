/*
 * Checks the glanceable surfaces against a local test server: StreamNow.fetch turning
 * /api/device/now into a snapshot, LiveTile's rows for each link and stream state,
 * ViewersComplication's data for each complication type, and the once-a-minute limit on
 * Glance.refresh. Every test shares one WearPrefs and one TestServer. server.link points prefs at
 * the server with token "tok" before any fetching path runs, and answer sets what the following
 * fetches get back.
 */
package com.galvarel.wear

import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationText
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class GlanceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = WearPrefs(app)
    private val server = TestServer()
    /**
     * The live body starts 62 minutes before now, which is why it reads "1h 2m" in the tile and
     * the complication.
     */
    private val now = System.currentTimeMillis()
    private val live = """{"live":true,"startedAt":${now - 62 * 60_000},"viewers":1234,"displayName":"Cee Live",
        "goal":{"raised":412,"target":500},"lastEvent":{"text":"Ann followed","at":$now}}"""

    @After
    fun tearDown() = server.close()

    /**
     * Replaces the answer for /api/device/now; every later fetch sees it until it is replaced
     * again.
     */
    private fun answer(body: String, code: Int = 200) { server.answers["/api/device/now"] = code to body }

    @Test
    fun snapshotFromTheServer() {
        // Unlinked, fetch returns null and no request reaches the server.
        assertNull(runBlocking { StreamNow.fetch(prefs) })
        assertTrue(server.requests("/api/device/now").isEmpty())

        server.link(prefs)
        answer("""{"live":false,"startedAt":null,"steps":5000,"activeCaloriesKcal":212.6,"displayName":" ",
            "goal":{"raised":3,"target":10,"unit":"subs"},"lastEvent":{"text":"Bo subscribed","at":42}}""")
        // The expected snapshot holds 213 where the body sends 212.6, so calories come out as
        // whole kcal.
        assertEquals(StreamNow(false, null, null, 5000, 213, 3.0, 10.0, true, "Bo subscribed", 42),
            runBlocking { StreamNow.fetch(prefs) })
        assertEquals("Bearer tok", server.requests("/api/device/now").last().getHeader("Authorization"))
        // A blank displayName leaves the stored creator name as it was linked; a non-blank one
        // replaces it, as the next answer shows.
        assertEquals("Cee", prefs.creatorName)

        answer(live)
        assertEquals(1234, runBlocking { StreamNow.fetch(prefs) }!!.viewers)
        assertEquals("Cee Live", prefs.creatorName)
        // A server error and a body that isn't JSON both make fetch return null.
        answer("{}", 500)
        assertNull(runBlocking { StreamNow.fetch(prefs) })
        answer("not json")
        assertNull(runBlocking { StreamNow.fetch(prefs) })
    }

    /**
     * Renders the tile and checks that tapping it opens WearActivity and that the resources
     * version is "1". It returns the text of each row, then the freshness interval in whole
     * minutes.
     */
    private fun LiveTile.rows(): List<String> {
        val tile = onTileRequest(RequestBuilders.TileRequest()).get()
        val box = tile.tileTimeline!!.root as LayoutElementBuilders.Box
        val open = (box.modifiers!!.clickable!!.onClick as ActionBuilders.LaunchAction).androidActivity!!
        assertEquals(listOf(app.packageName, WearActivity::class.java.name), listOf(open.packageName, open.className))
        assertEquals("1", tile.resourcesVersion)
        val column = box.contents.single() as LayoutElementBuilders.Column
        return column.contents.filterIsInstance<LayoutElementBuilders.Text>().map { it.text } +
            "fresh ${tile.freshnessIntervalMillis / 60_000}m"
    }

    @Test
    fun tileForEachState() {
        val tile = Robolectric.setupService(LiveTile::class.java)
        assertEquals(listOf("GALVAREL", "Open GALVAREL on", "your phone to link", "fresh 15m"), tile.rows())
        server.link(prefs)
        answer("{}", 500)
        assertEquals(listOf("GALVAREL", "No connection", "fresh 15m"), tile.rows())

        battery(app, 80)
        // The running heart rate service supplies the 88 bpm shown in the vitals row.
        val service = startHeartRateService()
        exercise.deliver(heartRate(88.0))
        answer(live)
        // While live the tile asks to be refreshed after 1 minute; the unlinked, unanswered and
        // offline states use 15.
        assertEquals(listOf("● LIVE  1h 2m", "1,234", "watching", "♥ 88", "Goal $412/$500", "Ann followed", "fresh 1m"), tile.rows())
        answer("""{"live":false,"steps":5000,"goal":{"raised":3,"target":10,"unit":"subs"},"lastEvent":{"text":"Ann followed","at":$now}}""")
        // Offline, the creator name comes from the earlier live fetch, steps join the pulse, and
        // the event is left out even though it is recent.
        assertEquals(listOf("Cee Live", "Offline", "♥ 88   5,000 steps", "Goal 3/10 subs", "fresh 15m"), tile.rows())
        service.destroyAndWait()

        assertEquals("1", tile.onTileResourcesRequest(RequestBuilders.ResourcesRequest()).get().version)
    }

    /**
     * A null text reads as the string "null", which is how an absent title shows further down.
     */
    private fun ComplicationText?.read() = this?.getTextAt(app.resources, Instant.now()).toString()

    private fun ComplicationData.opensTheApp() =
        assertEquals(WearActivity::class.java.name, shadowOf(tapAction).savedIntent.component!!.className)

    @Test
    fun complicationForEachType() {
        val complication = Robolectric.setupService(ViewersComplication::class.java)
        fun request(type: ComplicationType) = runBlocking { complication.onComplicationRequest(ComplicationRequest(1, type, false)) }
        // Unlinked, the complication answers with NO_DATA; linked but with a failing server, it
        // returns null.
        assertEquals(ComplicationType.NO_DATA, request(ComplicationType.SHORT_TEXT)!!.type)
        server.link(prefs)
        answer("{}", 500)
        assertNull(request(ComplicationType.SHORT_TEXT))

        answer(live)
        val short = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        assertEquals(listOf("1,234", "LIVE"), listOf(short.text.read(), short.title.read()))
        short.opensTheApp()
        val long = request(ComplicationType.LONG_TEXT) as LongTextComplicationData
        assertEquals(listOf("LIVE · 1,234 watching · 1h 2m", "Goal $412/$500"), listOf(long.text.read(), long.title.read()))
        long.opensTheApp()
        val ranged = request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        // The ranged value runs from 0 to the goal target, with the raised amount as its value.
        assertEquals(listOf(412f, 0f, 500f), listOf(ranged.value, ranged.min, ranged.max))
        assertEquals("$412", ranged.text.read())
        ranged.opensTheApp()

        answer("""{"live":true,"goal":{"raised":60,"target":50,"unit":"subs"}}""")
        val bare = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        assertEquals(listOf("LIVE", "null"), listOf(bare.text.read(), bare.title.read()))
        // An amount raised above the target is held at the target: 60 of 50 gives 50.
        assertEquals(50f, (request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData).value)
        answer("""{"live":true,"goal":{"target":50}}""") // nothing raised yet
        val unraised = request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        assertEquals(listOf(0f, "$0"), listOf(unraised.value, unraised.text.read()))
        answer("""{"live":false}""")
        // When not live, the short text is "OFF", and with no goal the ranged type has no data.
        assertEquals("OFF", (request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData).text.read())
        assertEquals(ComplicationType.NO_DATA, request(ComplicationType.RANGED_VALUE)!!.type)

        // Preview data is fixed sample content, built without any request to the server.
        val calls = server.requests("/api/device/now").size
        val preview = complication.getPreviewData(ComplicationType.LONG_TEXT) as LongTextComplicationData
        assertEquals("LIVE · 1,234 watching · 1h 23m", preview.text.read())
        assertEquals(calls, server.requests("/api/device/now").size)
    }

    @Test
    fun refreshAsksTileAndComplicationAtMostOnceAMinute() {
        // Glance.refresh keeps its last run for the whole process, so this test starts a year
        // ahead to be sure the first call goes through.
        val at = now + 365 * 24 * 3_600_000L // later than any refresh before this test
        TileService.updateRequests.clear()
        Glance.refresh(app, at)
        Glance.refresh(app, at + 59_999)
        // Two calls 59,999 ms apart give one tile update request and one complication update
        // broadcast naming ViewersComplication.
        assertEquals(listOf(LiveTile::class.java), TileService.updateRequests)
        val asks = shadowOf(app).broadcastIntents.filter { it.action == "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL" }
        assertEquals(ViewersComplication::class.java.name, asks.single().getParcelableExtra(
            "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT", android.content.ComponentName::class.java)!!.className)
    }
}
