/*
 * Serves watch-face complications with the stream snapshot from StreamNow, both as live data on
 * request and as a fixed sample for the picker preview. A request without a pairing token yields
 * NO_DATA, a failed fetch yields null, and otherwise build turns the snapshot into short-text,
 * long-text or ranged-value data for the slot's type. Each variant opens WearActivity on tap and
 * carries a readable description alongside its visible text.
 */
package com.galvarel.wear

import android.app.PendingIntent
import android.content.Intent

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService

/**
 * Watch-face complications — the "glanceable number" surface. Shows the LIVE
 * indicator + viewer count, offline, or the goal, depending on the slot type. Tap opens
 * the app.
 */
class ViewersComplication : SuspendingComplicationDataSourceService() {

    /**
     * The preview never touches the network: a live stream started 83 minutes ago with 1234
     * viewers and a sub goal at 18 of 50.
     */
    override fun getPreviewData(type: ComplicationType): ComplicationData? =
        build(type, StreamNow(true, System.currentTimeMillis() - 83 * 60_000L,
            1234, null, null, 18.0, 50.0, goalSubs = true))

    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
        val prefs = WearPrefs(this)
        // Pre-pair: report NO_DATA rather than a blank slot.
        if (prefs.token == null) return NoDataComplicationData()
        // The token check above runs first, so a null here means the fetch itself failed.
        val stream = StreamNow.fetch(prefs) ?: return null
        return build(request.complicationType, stream)
    }

    private fun build(type: ComplicationType, s: StreamNow): ComplicationData? {
        // One immutable PendingIntent, request code 0, is shared by every slot type.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, WearActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val viewers = s.viewers?.let(Glance::count)
        // Live with a count shows the formatted count, live without one shows LIVE, and offline
        // shows OFF.
        val short = if (s.live) (viewers ?: "LIVE") else "OFF"
        val long = when {
            // This string is passed as the content description in the short- and long-text
            // builders.
            s.live -> "Live, ${viewers ?: "?"} watching"
            else -> "Offline"
        }
        return when (type) {
            // The LIVE title is added only when the text is a count, since otherwise the text
            // already reads LIVE or OFF.
            ComplicationType.SHORT_TEXT -> ShortTextComplicationData.Builder(
                PlainComplicationText.Builder(short).build(),
                PlainComplicationText.Builder(long).build()
            ).apply { if (s.live && viewers != null) setTitle(PlainComplicationText.Builder("LIVE").build()) }
                .setTapAction(tap).build()

            ComplicationType.LONG_TEXT -> {
                // The title carries the goal, with the live state in the body.
                // Without a goal there is no title.
                val body = if (s.live) {
                    // Absent viewers or an absent live duration drop out of the list before
                    // joining, so the body can be just LIVE.
                    listOfNotNull("LIVE", viewers?.let { "$it watching" }, Glance.liveFor(s.startedAt))
                        .joinToString(" · ")
                } else "Offline"
                LongTextComplicationData.Builder(
                    PlainComplicationText.Builder(body).build(),
                    PlainComplicationText.Builder(long).build(),
                ).apply {
                    Glance.goal(s)?.let { setTitle(PlainComplicationText.Builder("Goal $it").build()) }
                }
                    .setTapAction(tap).build()
            }

            ComplicationType.RANGED_VALUE -> {
                val target = s.goalTarget
                // A missing, zero or negative target goes to NO_DATA.
                if (target == null || !(target > 0)) NoDataComplicationData()
                else {
                    // Raised is clamped into the range, so 60 against 50 shows full at 50 and a
                    // missing value starts at 0.
                    val raised = (s.goalRaised ?: 0.0).coerceIn(0.0, target)
                    RangedValueComplicationData.Builder(
                        raised.toFloat(),
                        0f,
                        target.toFloat(),
                        PlainComplicationText.Builder("Goal ${Glance.goal(s)}").build()
                    )
                        .setText(
                            PlainComplicationText.Builder(
                                if (s.goalSubs) "${raised.toInt()}" else "$${"%,.0f".format(raised)}"
                            ).build()
                        )
                        .setTapAction(tap).build()
                }
            }
            else -> null
        }
    }
}
