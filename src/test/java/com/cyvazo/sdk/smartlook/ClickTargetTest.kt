/*
 * Checks how a touch is resolved to a view. A synthetic touch is fed straight to the session
 * handler's onEventEnded. The handler records a selector for the deepest visible view under the
 * point, or the parent once the button is invisible. The session must be started and the activity
 * attached before touches are fed, and layout must have run so the button has a size. A tracker
 * flush then writes a click event, read back from the session's events folder.
 */
package com.cyvazo.sdk.smartlook

import android.view.View
import com.cyvazo.sdk.smartlook.analytics.capture.mask.ViewPositionResolver
import com.cyvazo.sdk.smartlook.analytics.events3.Multitouch
import com.cyvazo.sdk.smartlook.analytics.events3.PointerTouch
import com.cyvazo.sdk.smartlook.analytics.events3.ViewFrame
import com.cyvazo.sdk.smartlook.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.util.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClickTargetTest {
    @Test
    fun clickSelectsDeepestVisibleView() {
        val activity = TestSupport.openActivity()
        val handler = ServiceLocator.sessionHandler
        val session = handler.startSession()
        ServiceLocator.screenLifecycleHandler.attachActivity(activity)
        // Before layout the button's width is 0 and its position unset, so the touch would miss
        // it.
        TestSupport.idleUntil { activity.button.width > 0 }
        val p = ViewPositionResolver.getPosition(activity.button)
        // A single pointer 10 px right of and below the button's top-left corner in window
        // coordinates.
        fun click() = handler.onEventEnded(Multitouch(listOf(PointerTouch(p.x + 10, p.y + 10, 0))))
        click()
        val info = session.selectors.last()
        assertEquals("Button", info.viewName)
        assertTrue(info.selectorName, info.selectorName.endsWith("FrameLayout/LinearLayout/Button"))
        // The frame is the button's window position with a size of 400 by 120.
        assertEquals(ViewFrame(p.x, p.y, 400, 120), info.viewFrame)
        activity.button.visibility = View.INVISIBLE
        click()
        // An invisible button is skipped, so the same point now selects its LinearLayout parent.
        assertTrue(session.selectors.last().selectorName.endsWith("FrameLayout/LinearLayout"))
        // Flushes this session's buffered events to disk so the click event can be loaded below.
        ServiceLocator.tracker.flush(false, true, session.sessionName)
        val events = Logger.loadEvents(Logger.getWholeSessionEventsFolder(false, false, session.sessionName, "0"))
        assertEquals(listOf("Button", "Button", "TestActivity"), events.first { it.type == "click" }.elements)
    }
}
