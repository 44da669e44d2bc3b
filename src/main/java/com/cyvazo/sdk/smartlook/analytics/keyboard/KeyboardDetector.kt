/*
 * Detects when the soft keyboard shows or hides by watching layout passes of the activity's
 * content view and comparing the visible window frame with the root view height. startListening
 * registers a KeyboardLayoutListener and keeps a weak reference to it, which stopListening uses to
 * unregister it. The singleton holds the last visibility and the last keyboard rect, shared by
 * every listener it creates. Each change is reported as a "show" or "hide" label together with a
 * rect.
 */
package com.cyvazo.sdk.smartlook.analytics.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.cyvazo.sdk.smartlook.analytics.capture.mask.ViewPositionResolver
import com.cyvazo.sdk.smartlook.analytics.monitoring.events3.KeyboardRect
import java.lang.ref.WeakReference

internal object KeyboardDetector {

    private var layoutListener: WeakReference<ViewTreeObserver.OnGlobalLayoutListener>? = null
    private var keyboardRect: KeyboardRect? = null
    private var keyboardVisible: Boolean = false

    @JvmStatic
    fun startListening(activity: Activity?, listener: OnKeyboardVisibilityListener): Int {
        // Returns 1 for a null activity, 2 when no content view resolves, and 0 once registered.
        if (activity == null) return 1

        return ViewPositionResolver.resolveContentView(activity)?.let { contentView ->
            val keyboardLayoutListener = createLayoutListener(listener, contentView)
            contentView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
            // Only the most recently registered listener is tracked, and only weakly; the view
            // tree observer holds the strong reference.
            this.layoutListener = WeakReference(keyboardLayoutListener)
            0
        } ?: 2
    }

    fun stopListening(activity: Activity) {
        // Does nothing when not listening. Otherwise it removes the listener from the content view
        // resolved now, then clears and drops the reference.
        layoutListener
            ?.also { it.get().let { listener -> ViewPositionResolver.resolveContentView(activity)?.viewTreeObserver?.removeOnGlobalLayoutListener(listener) } }
            ?.also { it.clear() }
            ?.also { layoutListener = null }
    }

    private fun createLayoutListener(listener: OnKeyboardVisibilityListener, view: View): ViewTreeObserver.OnGlobalLayoutListener = KeyboardLayoutListener(view, listener)

    interface OnKeyboardVisibilityListener {

        fun onKeyboardVisibilityChanged(visibility: String, keyboardRect: KeyboardRect)
    }

    private fun toVisibilityLabel(visible: Boolean) = if (visible) {
        "show"
    } else {
        "hide"
    }

    /**
     * Before any show event, a hide event yields a default KeyboardRect.
     */
    private fun computeKeyboardRect(decorHeight: Int, decorViewVisibleRect: Rect, visible: Boolean): KeyboardRect {
        return if (visible) {
            // The keyboard is taken as the strip below the visible frame. Example: decorHeight
            // 2000 and a visible rect of (0, 0, 1080, 1200) give x 0, y 1200, width 1080, height
            // 800.
            keyboardRect = KeyboardRect(
                x = decorViewVisibleRect.left,
                y = decorViewVisibleRect.bottom,
                width = decorViewVisibleRect.right - decorViewVisibleRect.left,
                height = decorHeight - decorViewVisibleRect.bottom
            )
            KeyboardRect(keyboardRect!!)
        } else {
            // On hide, the rect stored by the last show event is used
            keyboardRect ?: KeyboardRect()
        }
    }

    class KeyboardLayoutListener(
        private val view: View,
        private val listener: OnKeyboardVisibilityListener
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Reused across callbacks and filled in place on each layout pass.
         */
        private val windowRect: Rect = Rect()

        override fun onGlobalLayout() {
            view.getWindowVisibleDisplayFrame(windowRect)
            val decorView = view.rootView
            // Example: decorHeight 2000 and a visible height of 1200 leave 800, which exceeds 300,
            // so the keyboard counts as visible.
            val decorHeight: Int = decorView.height

            // Keyboard counts as visible when it covers more than 15% of the root view height
            val visible = (decorHeight - windowRect.height()) > (decorHeight * 0.15)

            // Reports only transitions. The flag starts false, so a first layout without a
            // keyboard fires nothing.
            if (keyboardVisible == visible) return

            keyboardVisible = visible
            listener.onKeyboardVisibilityChanged(toVisibilityLabel(visible), computeKeyboardRect(decorHeight, windowRect, visible))
        }
    }
}
