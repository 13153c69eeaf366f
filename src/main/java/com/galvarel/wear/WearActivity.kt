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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText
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
                    if (bat != null && !bat.second && bat.first <= 20) {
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
                val live2 = if (WearDemo.on) !WearDemo.startScreen else HeartRateService.running

                // An unlinked watch always gets the pairing screen, even if the service is
                // running.
                if (connected && live2) {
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
