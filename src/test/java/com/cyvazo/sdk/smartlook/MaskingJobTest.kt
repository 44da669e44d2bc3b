/*
 * Checks masking in uploaded frames by decoding the last JPEG of each record and sampling pixels
 * at view positions. The field is secure, and the Button and ImageView classes are masked, with
 * the button listed as unsecure. The highlight colour is red and the background colour blue. All
 * of this is set before start so the first frames use it. After the first record, ImageView is
 * unmasked, and the second record must show the empty image view as background.
 */
package com.cyvazo.sdk.smartlook

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Secure views and views of masked classes are painted over in the uploaded frames, unsecure ones are not. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaskingJobTest {
    @Test
    fun masksSecureViewsAndMaskedClassesOnTheBackgroundColour() {
        val server = TestSupport.startServer()
        val activity = TestSupport.openActivity()
        // A transparent window: where no view draws, the frame shows the SDK's background colour.
        activity.window.setBackgroundDrawable(null)
        val image = ImageView(activity)
        (activity.field.parent as LinearLayout).addView(image, LinearLayout.LayoutParams(300, 100))
        Smartlook.setHighlightColor(Color.RED)
        Smartlook.setColor(Color.BLUE)
        Smartlook.addSecureView(activity.field)
        Smartlook.addMaskedClasses(listOf(Button::class.java, ImageView::class.java))
        Smartlook.addUnsecureView(activity.button)
        Smartlook.startWithActivity("key-1", false, activity, null)
        val decor = activity.window.decorView
        // Compares red (bits 16–23), green (8–15) and blue (0–7) channel by channel, allowing a
        // difference under 40 for JPEG error.
        fun near(a: Int, b: Int) = listOf(16, 8, 0).all { Math.abs((a shr it and 255) - (b shr it and 255)) < 40 }
        // Pauses, waits for the record's upload and reads colours of its last frame at views' positions.
        fun recordFrame(records: Int): (View, Int, Int) -> Int {
            // Leaves 1.5 s for frames to be taken before the pause closes the record.
            TestSupport.idleFor(1500)
            Smartlook.pauseSdk()
            assertTrue(TestSupport.idleUntil { server.records.size == records })
            // Frame files are named by capture time, so the greatest name is the last frame.
            val bytes = server.records.last().resolve("frames").listFiles()!!.maxBy { it.name }.readBytes()
            val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            return { view, dx, dy ->
                val at = IntArray(2).also { view.getLocationInWindow(it) }
                // Scales a window point to the frame: with a 320 px window and a 160 px frame, x
                // 100 becomes 50.
                frame.getPixel((at[0] + dx) * frame.width / decor.width, (at[1] + dy) * frame.height / decor.height)
            }
        }

        var colourAt = recordFrame(1)
        assertTrue(near(Color.RED, colourAt(activity.field, 100, 60)))
        // Inside the 300 by 100 image view, masked by its class.
        assertTrue(near(Color.RED, colourAt(image, 150, 50)))
        // The button's class is masked, but the unsecure list keeps it unpainted.
        assertFalse(near(Color.RED, colourAt(activity.button, 200, 60)))
        // 140 px down is below the 100 px high image view, where nothing draws, so the blue
        // background shows.
        assertTrue(near(Color.BLUE, colourAt(image, 150, 140)))

        // A class no longer masked shows what its views draw: here nothing, so the background.
        Smartlook.removeMaskedClass(ImageView::class.java)
        Smartlook.startSdk()
        colourAt = recordFrame(2)
        // With its class unmasked, the image view's own area now shows the background.
        assertTrue(near(Color.BLUE, colourAt(image, 150, 50)))
        // The secure field stays masked regardless of class changes.
        assertTrue(near(Color.RED, colourAt(activity.field, 100, 60)))
    }
}
