/*
 * Turns the link state, the creator name, the server's snapshot and the current pulse into the
 * tile's rows, each a text with a size and a colour, for a caller to lay out. Unlinked and
 * unanswered states return fixed rows. Otherwise rows are built in this order: status, viewers,
 * vitals, goal and recent event, and empty rows are left out. For example, an offline snapshot
 * with bpm 88 and 5000 steps gives the vitals row "♥ 88   5,000 steps", and a bpm of 0 drops the
 * pulse from it.
 */
package com.galvarel.wear

// The tile palette.
private const val GREEN = 0xFF53FC18.toInt()
private const val RED = 0xFFFF4D4D.toInt()
private const val GREY = 0xFFB0B0B0.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/**
 * Everything the tile shows, as plain lines.
 *
 * Not linked reads as a nudge to link from the phone, and a linked watch the server can't answer for
 * reads as "No connection".
 */
internal fun tileLines(linked: Boolean, name: String?, s: StreamNow?, bpm: Int, now: Long = System.currentTimeMillis()): List<TileLine> {
    // An unlinked watch shows the link nudge whatever else is known.
    if (!linked) {
        return listOf(
            TileLine("GALVAREL", 18f, GREEN),
            TileLine("Open GALVAREL on", 13f, GREY),
            TileLine("your phone to link", 13f, GREY),
        )
    }
    // Linked but with no snapshot, as when the fetch failed, only the name and the status show.
    if (s == null) {
        return listOf(
            TileLine("GALVAREL", 18f, GREEN),
            TileLine("No connection", 13f, GREY),
        )
    }
    val rows = mutableListOf<TileLine>()
    if (s.live) {
        // Reads like "● LIVE  2h 14m"; the duration is dropped when liveFor returns null.
        rows += TileLine(listOfNotNull("● LIVE", Glance.liveFor(s.startedAt, now)).joinToString("  "), 14f, RED)
        // With no viewer count, both the number and its "watching" caption are left out.
        s.viewers?.let {
            // Glance.count groups thousands, so 1234 reads "1,234".
            rows += TileLine(Glance.count(it), 34f, WHITE)
            rows += TileLine("watching", 12f, GREY)
        }
    } else {
        // A null or blank name falls back to "GALVAREL".
        rows += TileLine(name?.takeIf { it.isNotBlank() } ?: "GALVAREL", 18f, GREEN)
        rows += TileLine("Offline", 14f, GREY)
    }
    // Pulse, and steps while offline, share one row.
    val vitals = listOfNotNull(
        if (bpm > 0) "♥ $bpm" else null,
        s.steps?.takeIf { !s.live && it > 0 }?.let { "${Glance.count(it)} steps" },
    ).joinToString("   ")
    // Empty rows are skipped, not blanked.
    if (vitals.isNotEmpty()) rows += TileLine(vitals, 14f, WHITE)
    // A null from Glance.goal leaves the goal row out.
    val goal = Glance.goal(s)?.let { "Goal $it" }
    if (goal != null) rows += TileLine(goal, 13f, GREEN)
    // Events show only while live; the goal shows either way.
    val event = if (s.live) Glance.recentEvent(s, now) else null
    if (event != null) rows += TileLine(event, 12f, GREY)
    return rows
}
