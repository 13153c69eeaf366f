package com.galvarel.wear

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pairingScreenWithoutToken() {
        val activity = Robolectric.buildActivity(WearActivity::class.java).setup().get()
        idle()
        val texts = Screen(activity).texts()
        assertEquals("GALVAREL", texts[texts.size - 2])
        assertEquals("Open GALVAREL on your phone — this watch links by itself", texts.last())
        assertFalse("Start" in texts)
    }
}
