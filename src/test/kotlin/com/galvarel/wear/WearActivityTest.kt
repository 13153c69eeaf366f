/*
 * Checks WearActivity's screens through Screen. It covers the pairing screen shown when there is
 * no token, the permission and battery checks before Start, the running screen fed by
 * HeartRateService and /api/device/now, and demo mode. Each launch is recorded in screens, so
 * tearDown can take every activity down and drain the main looper before the server closes.
 */
package com.galvarel.wear

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BODY_SENSORS
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.BatteryManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WearActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = WearPrefs(app)
    private val server = TestServer()

    private val screens = mutableListOf<ActivityController<WearActivity>>()

    @After
    fun tearDown() {
        // Compose's main dispatcher outlives the test; it must not be left with work queued.
        screens.forEach { it.pause().stop().destroy() }
        idle()
        server.close()
    }

    /** Starts WearActivity as the launcher does, from the manifest's launcher entry. */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(WearActivity::class.java, intent).setup().also { screens += it }.get().also { idle() }

    @Test
    fun pairingScreenWithoutToken() {
        // launch idles after setup, so the first composition is done before any text is read.
        val texts = Screen(launch()).texts()
        assertTrue("GALVAREL" in texts)
        assertTrue("Open GALVAREL on your phone — this watch links by itself" in texts)
        // Without a token there is no Start button.
        assertFalse("Start" in texts)
    }

    @Test
    fun startAsksForPermissionsThenChecksTheBattery() {
        server.link(prefs)
        val activity = launch()
        val screen = Screen(activity)
        assertTrue("Linked to Cee" in screen.texts())
        screen.click("Start")
        val request = shadowOf(activity).lastRequestedPermission
        // Start asks for body sensors, activity recognition and notifications, in that order.
        assertEquals(listOf(BODY_SENSORS, ACTIVITY_RECOGNITION, POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }

        battery(app, 20)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        idle(1000)
        assertTrue("Battery too low (20%) — charge the watch first" in screen.texts())
        // At 20% on battery the activity shows the low-battery message and starts no service.
        assertNull(shadowOf(app).nextStartedService)

        battery(app, 15, BatteryManager.BATTERY_PLUGGED_AC)
        screen.click("Start") // granted now, so the result comes at once
        // Plugged in, 15% is enough to start the service.
        assertEquals(HeartRateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun runningScreenShowsTheStreamAndStops() {
        val now = System.currentTimeMillis()
        server.link(prefs)
        // The stream started 125 s ago, so its live line shows the elapsed time as 2:0 followed by
        // the seconds.
        server.answers["/api/device/now"] = 200 to """{"live":true,"startedAt":${now - 125_000},"viewers":42,"steps":1234,"activeCaloriesKcal":88.4,
            "goal":{"raised":12,"target":50,"unit":"subs"},"lastEvent":{"text":"Ann followed","at":$now}}"""
        battery(app, 80)
        val service = startHeartRateService()
        exercise.deliver(heartRate(131.0))

        val screen = Screen(launch())
        // Waits until the screen shows data from the first fetch.
        waitFor { "👣 1,234" in screen.texts() }
        val texts = screen.texts()
        assertTrue("♥ 131" in texts)
        // Only the start and the end are fixed, since the seconds keep ticking.
        assertTrue(texts.any { it.startsWith("● LIVE 2:0") && it.endsWith(" · 👁 42") })
        for (t in listOf("🔥 88 kcal", "🎁 12/50 subs", "🔋 80%", "✨ Ann followed · just now")) assertTrue(t, t in texts)
        server.answers["/api/device/now"] = 200 to """{"live":true,"goal":{"raised":12}}"""
        idle(30_000) // the next fetch: a goal without a target shows no goal
        waitFor { "👣 1,234" !in screen.texts() }
        assertTrue(screen.texts().none { it.startsWith("🎯") })

        // Stop broadcasting sits on the pager's second page.
        screen.page(1)
        screen.click("Stop broadcasting")
        assertEquals(HeartRateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The activity only asks for the stop; the controller then destroys the service.
        service.destroyAndWait()
        waitFor { "Start" in screen.texts() } // the screen's once-a-second tick
        // After the stop the screen shows Start again, along with the last status line.
        assertTrue("Sending" in screen.texts())
    }

    @Test
    fun demoModeOnlyOnDebuggableBuilds() {
        val demo = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("galvarel_demo", true)
        // The demo extra takes effect only while the app is marked debuggable.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue("Linked to GALVAREL" in Screen(launch(demo)).texts())

        // The start extra opens the running screen filled with fixed demo values.
        val texts = Screen(launch(Intent(demo).putExtra("galvarel_demo_start", true))).texts()
        assertTrue(texts.any { it.startsWith("● LIVE 2:4") && it.endsWith(" · 👁 1554") })
        for (t in listOf("♥ 112", "👣 8,214", "🔥 380 kcal", "🎁 23/30 subs", "🔋 82%",
            "✨ SampleViewer gifted 5 subs · 1 min ago")) assertTrue(t, t in texts)

        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // Without the debuggable flag, the same intent gives the normal pairing screen.
        assertTrue("Open GALVAREL on your phone — this watch links by itself" in Screen(launch(demo)).texts())
    }
}
