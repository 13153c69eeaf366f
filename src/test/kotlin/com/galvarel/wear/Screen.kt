package com.galvarel.wear

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and taps the composed screen through its semantics tree, as ui-test would. */
class Screen(private val activity: Activity) {
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.text() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString("")

    /** Every text on the screen, in tree order. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /** Taps the clickable that holds [label]. */
    fun click(label: String) {
        var node: SemanticsNode? = nodes().first { it.text() == label }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Shows the pager's page [index]. */
    fun page(index: Int) {
        nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(index)
        idle()
    }
}

/** Runs the main looper's due work, then lets [ms] of its clock pass. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Idles until [done] holds, for work that other threads hand back to the main looper. */
fun waitFor(done: () -> Boolean) {
    repeat(500) { if (done()) return; idle(); Thread.sleep(10) }
    check(done()) { "timed out" }
}
