package com.galvarel.wear

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

/**
 * Receives the link from the phone (token, server and creator) and the phone's requests for heart rate.
 */
class LinkListenerService : WearableListenerService() {

    override fun onDataChanged(events: DataEventBuffer) {
        for (event in events) {
            if (event.type != DataEvent.TYPE_CHANGED) continue
            // Other data items from the phone are ignored.
            if (event.dataItem.uri.path != LINK_PATH) continue
            val dataMap = DataMapItem.fromDataItem(event.dataItem).dataMap
            // An item without a token leaves the stored link untouched.
            val token = dataMap.getString("token") ?: continue
            val prefs = WearPrefs(this)
            prefs.token = token
            prefs.serverUrl =
                dataMap.getString("serverUrl") ?: prefs.serverUrl
            prefs.creator = dataMap.getString("creator")
            prefs.creatorName = dataMap.getString("creatorName")
            prefs.lastStatus = "Linked — tap Start"
        }
    }

    /** The phone asks for heart rate; keep sending it for the next 30 seconds. */
    override fun onMessageReceived(event: MessageEvent) {
        if (event.path == HeartRateService.PHONE_WANTS_PATH) {
            // Each request restarts the 30-second window from now rather than adding to the time
            // left.
            HeartRateService.phoneWantsUntil = System.currentTimeMillis() + 30_000L
        }
    }

    companion object {
        const val LINK_PATH = "/galvarel/link"
    }
}
