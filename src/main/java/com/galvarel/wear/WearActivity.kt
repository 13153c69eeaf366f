package com.galvarel.wear

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlinx.coroutines.delay

class WearActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = WearPrefs(this)
        // Runs before setContent, so any demo state it sets is already in place for the first
        // composition.
        WearDemo.startIfAsked(this, intent)
        setContent {
            MaterialTheme {
                // ticks once a second so the screens recompose with the current time
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                LaunchedEffect(Unit) {
                    // The prefs and HeartRateService.running reads below are not Compose state, so
                    // this tick is what picks up their changes, within about a second.
                    while (true) { delay(1000); now = System.currentTimeMillis() }
                }
                val grantLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) {
                    // don't start on a watch at or below 20% that isn't charging
                    val bat = HeartRateService.watchBattery(this)
                    // A null reading starts anyway. At 20% and not charging it is blocked; 21%, or
                    // 15% while charging, starts.
                    if (bat != null && !bat.second && bat.first <= HeartRateService.LOW_BATTERY_PCT) {
                        // Shown on the linked screen, which falls back to the creator name only
                        // while this is blank.
                        prefs.lastStatus = "Battery too low (${bat.first}%) — charge the watch first"
                    } else {
                        HeartRateService.start(this)
                    }
                    // Forces an immediate recomposition so the new status or running state shows
                    // without waiting for the next tick.
                    now = System.currentTimeMillis()
                }

                // linked when there's a token, or in demo mode
                val connected = now > 0 && (prefs.token != null || WearDemo.on)

                // fetch the stream status while linked, outside demo
                LaunchedEffect(connected) {
                    // Keyed on connected, so this runs once each time the watch becomes linked,
                    // not on every tick.
                    if (connected && !WearDemo.on) StreamNow.fetch(prefs)
                }

                // in demo the start-screen flag decides; otherwise whether the service runs
                val showRunning = if (WearDemo.on) WearDemo.startScreen else HeartRateService.running

                // An unlinked watch always gets the pairing screen, even if the service is
                // running.
                if (connected && showRunning) {
                    // tap to stop the heart-rate service
                    RunningScreen(prefs, now) {
                        HeartRateService.stop(this)
                    }
                } else {
                    Box(
                        Modifier
                            .fillMaxSize()
                    ) {
                        TimeText()
                        Column(
                            Modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // pairing/status surface - no metrics (RunningScreen shows the data)
                            Text("GALVAREL", style = MaterialTheme.typography.title1)
                            Text(
                                when {
                                    !connected -> "Open GALVAREL on your phone — this watch links by itself"
                                    // Demo always shows this fixed text and ignores lastStatus.
                                    WearDemo.on -> "Linked to GALVAREL"
                                    else -> prefs.lastStatus.ifBlank { "Linked to ${prefs.creatorName ?: prefs.creator}" }
                                },
                                textAlign = TextAlign.Center, style = MaterialTheme.typography.caption2
                            )
                            // Start is only offered once linked
                            if (connected) {
                                // Tapping asks for permissions first; the battery check and start
                                // happen in the launcher's result callback.
                                Chip(
                                    onClick = { grantLauncher.launch(requiredPermissions()) },
                                    label = { Text("Start") },
                                    colors = ChipDefaults.primaryChipColors(backgroundColor = START_GREEN),
                                )
                                Text(
                                    "Uses more battery — stops by itself at 20%",
                                    textAlign = TextAlign.Center, style = MaterialTheme.typography.caption3
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    private fun requiredPermissions(): Array<String> = buildList {
        add(android.Manifest.permission.BODY_SENSORS)
        add(android.Manifest.permission.ACTIVITY_RECOGNITION)
        // Notification permission only exists as a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= 33) add(android.Manifest.permission.POST_NOTIFICATIONS)
        // heart-rate read permission on SDK 36 and up
        if (Build.VERSION.SDK_INT >= 36) add("android.permission.health.READ_HEART_RATE")
    }.toTypedArray()
}

/**
 * Screen shown while broadcasting: a two-page vertical pager. The first page
 * shows heart rate and stream stats, refreshed every 30 seconds; swiping up
 * reveals the second page with the stop button.
 */
@Composable
internal fun RunningScreen(prefs: WearPrefs, now: Long, onStop: () -> Unit) {
    var stream by remember { mutableStateOf<StreamNow?>(null) }

    // Keyed on Unit, so the loop starts once when this screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            val fetched = if (WearDemo.on) WearDemo.stream else StreamNow.fetch(prefs)
            // A failed fetch returns null and keeps the last good value, so a brief network error
            // does not blank the stats.
            if (fetched != null) stream = fetched
            delay(30_000)
        }
    }

    VerticalPager(state = rememberPagerState(pageCount = { 2 }), modifier = Modifier.fillMaxSize()) { page ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            TimeText()
            if (page == 0) {
                // Copied into a val so the null checks below smart-cast. The delegated state
                // property cannot be smart-cast.
                val live = stream
                // Demo mode uses fixed values so the layout can be shown without sensors.
                val bpm = if (WearDemo.on) 112 else HeartRateService.currentBpm
                Column(
                    modifier = Modifier.fillMaxSize()
                        .padding(horizontal = 20.dp, vertical = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = if (bpm > 0) "♥ $bpm" else "♥ --",
                        color = zoneColor(bpm),
                        fontSize = 34.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = when {
                            // Shown until the first fetch succeeds.
                            live == null -> " "
                            !live.live -> "Not live"
                            else -> buildString {
                                append("● LIVE")
                                // The duration is measured against the `now` parameter, so it
                                // advances only when the caller recomposes with a new value. A
                                // null start time leaves the duration out.
                                live.startedAt?.let { append(" ${elapsed(now - it)}") }
                                live.viewers?.let { append(" · 👁 $it") }
                            }
                        },
                        color = if (live?.live == true) STOP_RED else Color.LightGray,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.caption1,
                    )
                    // Steps and calories on one row; goal progress and watch
                    // battery on the next.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "👣 ${live?.steps?.let { String.format("%,d", it) } ?: "--"}",
                            style = MaterialTheme.typography.caption2,
                        )
                        Text(
                            text = "🔥 ${live?.calories?.let { "$it kcal" } ?: "--"}",
                            style = MaterialTheme.typography.caption2,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both values must be present for the goal to show. Otherwise only the
                        // battery is shown on this row.
                        if (live?.goalRaised != null && live.goalTarget != null) {
                            val goalText = if (live.goalSubs) {
                                "🎁 ${floor(live.goalRaised).toLong()}/${live.goalTarget.roundToLong()} subs"
                            } else {
                                "🎯 $${live.goalRaised.roundToLong()}/$${live.goalTarget.roundToLong()}"
                            }
                            Text(
                                text = goalText,
                                style = MaterialTheme.typography.caption2,
                            )
                        }
                        val battery = if (WearDemo.on) 82 to false
                            else HeartRateService.watchBattery(LocalContext.current)
                        // With no battery reading the text is left out. The second value of the
                        // pair is not used here.
                        battery?.let { (percent, _) ->
                            Text(text = "🔋 $percent%", style = MaterialTheme.typography.caption2)
                        }
                    }
                    if (live?.live == true && live.lastEvent != null) {
                        // Age of the last event in whole minutes.
                        val minutes = ((System.currentTimeMillis() - (live.lastEventAt ?: 0L))
                            / (60 * 1000)).toInt()
                        Text(
                            text = "✨ ${live.lastEvent} · " +
                                if (minutes < 1) "just now" else "$minutes min ago",
                            maxLines = 2,
                            style = MaterialTheme.typography.caption3,
                        )
                    }
                    Text(
                        text = "Swipe up to stop",
                        color = Color.Gray,
                        style = MaterialTheme.typography.caption3,
                    )
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Chip(
                        onClick = onStop,
                        label = { Text("Stop broadcasting") },
                        colors = ChipDefaults.primaryChipColors(backgroundColor = STOP_RED),
                    )
                    Text(
                        text = "Your overlay stops showing it.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.caption3,
                    )
                }
            }
        }
    }
}

internal val START_GREEN = Color(0xFF16A34A)

private val STOP_RED = Color(0xFFDC2626)

/**
 * A bpm of 0 means there is no reading and shows white. Bands are 100–119 light red, 120–149 red,
 * and 150 or more the stop red.
 */
private fun zoneColor(bpm: Int): Color = when {
    bpm < 100 -> Color.White
    bpm < 120 -> Color(0xFFFCA5A5)
    bpm < 150 -> Color(0xFFEF4444)
    else -> STOP_RED
}

/**
 * Negative spans are clamped to zero. For example, 3,725,000 ms becomes 3725 s, shown as
 * "1:02:05", and 125,000 ms shows as "2:05".
 */
private fun elapsed(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0L)
    val h = total / 3600 ; val m = total % 3600 / 60 ; val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
