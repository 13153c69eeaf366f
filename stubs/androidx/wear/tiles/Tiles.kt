// Stand-in for androidx.wear.tiles, which no registry serves: the tile service base that the tile
// renderer binds, its requests and the built tile, and an update requester that records each request
// in place of telling the renderer.
package androidx.wear.tiles

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import com.google.common.util.concurrent.ListenableFuture

abstract class TileService : Service() {
    /** Called by the tile renderer for the tile's layout. */
    abstract fun onTileRequest(requestParams: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile>

    /** Called by the tile renderer for the resources of the version that a tile names. */
    abstract fun onTileResourcesRequest(requestParams: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources>

    /**
     * Returns no binder, whereas the library's service returns one for the tile renderer to bind.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The tile services whose update was asked for, oldest first. */
        val updateRequests = mutableListOf<Class<out TileService>>()

        @JvmStatic
        fun getUpdater(context: Context): TileUpdateRequester = TileUpdateRequester { updateRequests += it }
    }
}

fun interface TileUpdateRequester {
    fun requestUpdate(tileService: Class<out TileService>)
}

object RequestBuilders {
    class TileRequest
    class ResourcesRequest
}

object TileBuilders {
    data class Tile(
        val resourcesVersion: String = "",
        val freshnessIntervalMillis: Long = 0L,
        val tileTimeline: TimelineBuilders.Timeline? = null,
    ) {
        class Builder {
            private var tile = Tile()
            fun setResourcesVersion(version: String) = apply { tile = tile.copy(resourcesVersion = version) }
            fun setFreshnessIntervalMillis(millis: Long) = apply { tile = tile.copy(freshnessIntervalMillis = millis) }
            fun setTileTimeline(timeline: TimelineBuilders.Timeline) = apply { tile = tile.copy(tileTimeline = timeline) }
            fun build() = tile
        }
    }
}
