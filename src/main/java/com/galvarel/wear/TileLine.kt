package com.galvarel.wear

/** One line of the Tile's content. */
data class TileLine(val text: String, val size: Float, val color: Int)
