package com.galvarel.wear

import android.content.ComponentName
import android.content.Context

import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester

/**
 * Short, watch-sized formatting of stream stats, plus a throttled refresh of the tile and the complication.
 */
object Glance {
    /** "1,234". */
    fun count(n: Int): String = "%,d".format(n)

    /** How long you've been live, "2h 14m" / "6m". Null when there is no usable start time. */
    fun liveFor(startedAt: Long?, now: Long = System.currentTimeMillis()): String? {
        // Null, zero, negative or future start times give null rather than a negative duration.
        if (startedAt == null || startedAt <= 0L || now < startedAt) return null
        // Whole minutes, truncated: 3,720,000 ms is 62 minutes, shown as "1h 2m"; 119 seconds
        // shows as "1m".
        val minutes = (now - startedAt) / 60_000L
        if (minutes < 60L) return "${minutes}m"
        val h = minutes / 60L
        val m = minutes % 60L
        return "${h}h ${m}m"
    }

    /**
     * "$412/$500", or "1,234/2,000 subs" when the goal counts subscribers; null without a positive target.
     */
    fun goal(s: StreamNow): String? {
        val target = s.goalTarget?.takeIf { it > 0 } ?: return null
        val raised = s.goalRaised ?: 0.0
        // Subscriber counts are truncated, not rounded: 12.9 shows as 12.
        return if (s.goalSubs) "${raised.toInt()}/${target.toInt()} subs"
        else "\$%,.0f/\$%,.0f".format(raised, target)
    }

    /**
     * The latest event line, or null when there is none or it is ten minutes old or more.
     */
    fun recentEvent(s: StreamNow, now: Long = System.currentTimeMillis()): String? {
        val event = s.lastEvent ?: return null
        val at = s.lastEventAt ?: return null
        if (now - at >= 10 * 60_000L) return null
        return event
    }

    /**
     * Starts at 0, so the first call in a process goes through.
     */
    private var lastPush = 0L

    /**
     * Asks the tile and the complication to update, at most once a minute.
     */
    fun refresh(context: Context, now: Long = System.currentTimeMillis()) {
        // The one-minute window starts at the attempt, even if both requests then fail.
        if (now - lastPush < 60_000L) return
        lastPush = now
        // Either request may fail; failures are ignored.
        runCatching { TileService.getUpdater(context).requestUpdate(LiveTile::class.java) }
        runCatching {
            ComplicationDataSourceUpdateRequester
                .create(context, ComponentName(context, ViewersComplication::class.java))
                .requestUpdateAll()
        }
    }
}
