package com.dratevio.school.weex

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dratevio.school.R
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.weex.component.RichEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The rich editor's finish opens the notice publisher with the title and the editor's HTML; its set-up reaches the editor page once loaded. */
@RunWith(RobolectricTestRunner::class)
class RichEditorTest {
    private fun editorIn(v: View): RichEditor? =
        v as? RichEditor ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editorIn(g.getChildAt(it)) } }

    private fun open(): RichEditorActivity {
        val app = RuntimeEnvironment.getApplication()
        ContextHolder.initial(app)
        val intent = Intent(app, RichEditorActivity::class.java).putExtra("type", "class").putExtra("school_id", "s1")
        return Robolectric.buildActivity(RichEditorActivity::class.java, intent).setup().get()
    }

    @Test
    fun finishPassesTheHtmlToTheNoticePublisher() {
        val activity = open()
        activity.findViewById<EditText>(R.id.richTitleContent).setText("春游通知")
        // what the editor page reports through its bridge as the user types
        editorIn(activity.window.decorView)!!.onChange("<p>周五春游，<b>八点</b>集合</p>")
        activity.findViewById<View>(R.id.finish).performClick()
        ShadowLooper.idleMainLooper()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NoticeReleaseActivity::class.java.name, next.component!!.className)
        assertEquals("<p>周五春游，<b>八点</b>集合</p>", next.getStringExtra("content"))
        assertEquals("春游通知", next.getStringExtra("title"))
        assertEquals("class", next.getStringExtra("type"))
    }

    @Test
    fun setUpWaitsForTheEditorPage() {
        val editor = editorIn(open().window.decorView)!!
        // placeholder, padding and font size are set before the page has defined its script
        assertNull(shadowOf(editor).lastEvaluatedJavascript)
        shadowOf(editor).webViewClient.onPageFinished(editor, "file:///android_asset/")
        assertEquals("RE.exec('fontSize','3')", shadowOf(editor).lastEvaluatedJavascript)
    }
}
