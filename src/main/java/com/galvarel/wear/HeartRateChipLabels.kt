/*
 * Holds the Start and Stop heart rate chip labels as fixed composable lambdas, each one a Text
 * placed inside the chip's row.
 */
package com.galvarel.wear

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

// Labels of the heart rate chips in WearActivity.
internal object HeartRateChipLabels {
    /**
     * Held as object fields, so each label is one shared lambda instance.
     */
    val startLabel: @Composable RowScope.() -> Unit = { Text("Start heart rate") }

    val stopLabel: @Composable RowScope.() -> Unit = { Text("Stop heart rate") }
}
