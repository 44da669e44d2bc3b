/*
 * Passes Window.Callback calls through to an optional wrapped callback, so subclasses override
 * only the calls they want to observe. With no wrapped callback, methods returning a view or
 * action mode answer null and void methods do nothing. Touch dispatch is the only call guarded
 * against a throwing callback: the wrapped callback is tried once more after a pause.
 */
package com.cyvazo.sdk.smartlook.analytics.window

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.cyvazo.sdk.smartlook.analytics.video.callback.CallbackBase

abstract class WindowCallbackDelegate(private val delegate: Window.Callback?)
    : CallbackBase(), Window.Callback {

    /**
     * Here and below, with no wrapped callback a Boolean call answers false, which Android treats
     * as not consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent) =
        delegate?.dispatchKeyEvent(event) ?: false

    override fun dispatchKeyShortcutEvent(event: KeyEvent) =
        delegate?.dispatchKeyShortcutEvent(event) ?: false

    /**
     * A throw from the first dispatch is not passed on, and the result of the retry becomes the
     * result of this dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent) =
        try {
            delegate?.dispatchTouchEvent(event) ?: false
        } catch (e: Exception) {
            retryDispatchTouchEvent(event)
        }

    override fun dispatchTrackballEvent(event: MotionEvent) =
        delegate?.dispatchTrackballEvent(event) ?: false

    override fun dispatchGenericMotionEvent(event: MotionEvent) =
        delegate?.dispatchGenericMotionEvent(event) ?: false

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent) =
        delegate?.dispatchPopulateAccessibilityEvent(event) ?: false

    override fun onCreatePanelView(featureId: Int) =
        delegate?.onCreatePanelView(featureId)

    override fun onCreatePanelMenu(featureId: Int, menu: Menu) =
        delegate?.onCreatePanelMenu(featureId, menu) ?: false

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) =
        delegate?.onPreparePanel(featureId, view, menu) ?: false

    override fun onMenuOpened(featureId: Int, menu: Menu) =
        delegate?.onMenuOpened(featureId, menu) ?: false

    override fun onMenuItemSelected(featureId: Int, item: MenuItem) =
        delegate?.onMenuItemSelected(featureId, item) ?: false

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
        delegate?.onWindowAttributesChanged(attrs)
    }

    override fun onContentChanged() {
        delegate?.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate?.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        delegate?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        delegate?.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate?.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested() =
        delegate?.onSearchRequested() ?: false

    /**
     * This overload does not reach the wrapped callback and always reports the search as not
     * handled.
     */
    override fun onSearchRequested(searchEvent: SearchEvent) =
        false

    override fun onWindowStartingActionMode(callback: ActionMode.Callback) =
        delegate?.onWindowStartingActionMode(callback)

    /**
     * This typed variant never asks the wrapped callback and always supplies no action mode.
     */
    override fun onWindowStartingActionMode(callback: ActionMode.Callback, type: Int): ActionMode? =
        null

    override fun onActionModeStarted(mode: ActionMode) {
        delegate?.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode) {
        delegate?.onActionModeFinished(mode)
    }

    // Tries the wrapped callback once more after a short pause when the first dispatch threw.
    private fun retryDispatchTouchEvent(event: MotionEvent): Boolean {
        // The pause blocks the calling thread, for example the UI thread, for 150 ms. An interrupt
        // during the pause reports the touch as not handled. An exception from the second dispatch
        // is not caught here and reaches the caller.
        return try {
            Thread.sleep(RETRY_DELAY_TIME)
            delegate?.dispatchTouchEvent(event) ?: false
        } catch (e: InterruptedException) {
            false
        }
    }

    companion object {
        /**
         * This value is in milliseconds, as Thread.sleep expects.
         */
        private const val RETRY_DELAY_TIME: Long = 150
    }
}
