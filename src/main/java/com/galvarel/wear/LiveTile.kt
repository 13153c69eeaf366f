/*
 * Builds the tile's content on each request. It reads the link state from WearPrefs and fetches
 * StreamNow only when a token is stored. tileLines turns the creator name, the stream and the
 * current heart rate into styled lines, which layout() stacks in a centred column inside a
 * full-size tappable box. The refresh interval depends on whether the stream is live, and the
 * resources response carries the same version string as the tile.
 */
package com.galvarel.wear

import androidx.concurrent.futures.SuspendToFutureAdapter
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.ColorBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.ModifiersBuilders
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.TileService

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.Dispatchers

/**
 * The wrist glance: who you're streaming as, how it's going, and your pulse. Built fresh on every tile
 * request; tapping it opens the watch app.
 */
class LiveTile : TileService() {

    /**
     * The work runs in a coroutine on Dispatchers.IO and is handed back as the ListenableFuture
     * that TileService expects, so the fetch does not block the caller.
     */
    override fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile> =
        SuspendToFutureAdapter.launchFuture(Dispatchers.IO) {
            val prefs = WearPrefs(this@LiveTile)
            // Only ask the server once the watch is linked.
            val stream = if (prefs.token != null) StreamNow.fetch(prefs) else null
            // The display name uses creatorName and falls back to creator. The linked flag is
            // passed separately from the stream: an unlinked watch arrives as (false, null), while
            // a linked watch whose fetch gives nothing arrives as (true, null).
            val lines = tileLines(prefs.token != null, prefs.creatorName ?: prefs.creator, stream, HeartRateService.currentBpm)
            // Either the stream is live and the tile asks to refresh after 60,000 ms, or the
            // stream is null or not live and it waits 900,000 ms.
            TileBuilders.Tile.Builder()
                .setResourcesVersion(RESOURCES_VERSION)
                // Every minute while live, every 15 minutes otherwise.
                .setFreshnessIntervalMillis(if (stream?.live == true) 60_000L else 15 * 60_000L)
                .setTileTimeline(TimelineBuilders.Timeline.fromLayoutElement(layout(lines)))
                .build()
        }

    /**
     * No images are served; the version must match the tile's RESOURCES_VERSION for the two to pair up.
     */
    override fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources> =
        SuspendToFutureAdapter.launchFuture(Dispatchers.Default) { ResourceBuilders.Resources.Builder().setVersion(RESOURCES_VERSION).build() }

    private fun layout(lines: List<TileLine>): LayoutElementBuilders.LayoutElement {
        val column = LayoutElementBuilders.Column.Builder().setHorizontalAlignment(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER)
        // Spacers go only between lines, never before the first, so three lines get two spacers.
        // The gap is 2dp above lines of 30sp or more and 4dp above smaller ones.
        lines.forEachIndexed { i, line ->
            if (i > 0) {
                column.addContent(
                    LayoutElementBuilders.Spacer.Builder()
                        .setHeight(DimensionBuilders.dp(if (line.size >= 30f) 2f else 4f))
                        .build()
                )
            }
            column.addContent(
                LayoutElementBuilders.Text.Builder().setText(line.text).setMaxLines(1)
                    .setFontStyle(
                        LayoutElementBuilders.FontStyle.Builder()
                            .setSize(DimensionBuilders.sp(line.size))
                            .setColor(ColorBuilders.argb(line.color))
                            .build(),
                    )
                    .build()
            )
        }
        val clickable = ModifiersBuilders.Clickable.Builder()
            .setId("open")
            .setOnClick(
                ActionBuilders.LaunchAction.Builder()
                    .setAndroidActivity(
                        ActionBuilders.AndroidActivity.Builder()
                            .setPackageName(packageName)
                            .setClassName(WearActivity::class.java.name)
                            .build(),
                    )
                    .build(),
            )
            .build()
        // The box expands to fill the whole tile and carries the clickable, so a tap anywhere
        // opens WearActivity.
        return LayoutElementBuilders.Box.Builder()
            .setWidth(DimensionBuilders.expand())
            .setHeight(DimensionBuilders.expand())
            .setModifiers(ModifiersBuilders.Modifiers.Builder().setClickable(clickable).build())
            .addContent(column.build())
            .build()
    }

    companion object {
        // Resources version, shared by the tile and its resources response.
        private const val RESOURCES_VERSION = "1"
    }
}
