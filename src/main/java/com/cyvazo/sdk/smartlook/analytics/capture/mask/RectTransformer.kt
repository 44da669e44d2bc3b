/*
 * Helpers for the masking pass: whether a view can be drawn, whether it must be masked given
 * SessionHandler's lists, and scaling a mask rect in place. Views are matched by identity against
 * the weak references, so a collected reference never matches. The list checks run in order, so an
 * explicit choice overrides the class rules.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.mask

import android.graphics.Rect
import android.view.View
import android.webkit.WebView
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

internal object RectTransformer {

    /**
     * A zero-size view is skipped even when visible, since it covers no pixels.
     */
    fun isCapturable(view: View): Boolean = view.visibility == View.VISIBLE && view.width > 0 && view.height > 0

    /**
     * Sensitive views are masked and insensitive ones are not, whatever their class. Otherwise a
     * view of a masked class is masked, and a WebView is masked whole unless WebViews are recorded
     * (sdkExperimental), in which case only its sensitive elements are.
     */
    fun isMaskTarget(
            view: View,
            sensitive: List<WeakReference<View>>,
            insensitive: List<WeakReference<View>>,
            maskedClasses: List<Class<*>>
    ): Boolean = when {
        sensitive.any { it.get() === view } -> true
        insensitive.any { it.get() === view } -> false
        maskedClasses.any { it.isInstance(view) } -> true
        view is WebView -> !SdkPreferences.isSdkExperimental()
        else -> false
    }

    /**
     * Scales the rect in place.
     */
    fun scale(rect: Rect, factor: Float) {
        // Each edge is rounded separately: for 3..6 at factor 0.5, 1.5 rounds to 2 and 3.0 to 3,
        // giving width 1 where 1.5 would be exact.
        rect.set((rect.left * factor).roundToInt(), (rect.top * factor).roundToInt(), (rect.right * factor).roundToInt(), (rect.bottom * factor).roundToInt())
    }
}
