package com.galvarel.wear

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

/**
 * Demo mode with fixed sample data. It's OFF in every normal install, ON only when the
 * APK is debuggable AND launched with "galvarel_demo", so a release build can never show
 * fabricated data.
 */
internal object WearDemo {

    var on = false
        private set

    /** true when the demo should skip straight to the stream screen. */
    var startScreen = false
        private set

    /**
     * Both flags are recomputed on every call, so a launch without the extras, or with a null
     * intent, switches demo mode off again.
     */
    fun startIfAsked(context: Context, intent: Intent?) {
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        on = debuggable && intent?.getBooleanExtra("galvarel_demo", false) == true
        startScreen = on && intent?.getBooleanExtra("galvarel_demo_start", false) == true
    }

    // Fixed offset from load time so the elapsed time always reads the same.
    val streamStarted = System.currentTimeMillis() - 9_908_000
    /**
     * A getter, so lastEventAt is always about a minute old when read; startedAt stays 9,908,000 ms (2
     * h 45 m 8 s) before load.
     */
    val stream get() = StreamNow(
        live = true,
        startedAt = streamStarted,
        viewers = 1554,
        steps = 8214,
        calories = 380,
        goalRaised = 23.0,
        goalTarget = 30.0,
        goalSubs = true,
        lastEvent = "SampleViewer gifted 5 subs",
        lastEventAt = System.currentTimeMillis() - 60_000,
    )
}
