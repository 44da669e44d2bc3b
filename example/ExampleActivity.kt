/*
 * Builds the view tree in code and only then calls the SDK, so the password EditText already
 * exists when it is marked secure. The id returned for "checkout" is kept in checkoutId, and the
 * click listener reads it back to end that event on every press. The button is held in a public
 * lateinit field, assigned in onCreate, so a test can find and press it.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.cyvazo.sdk.smartlook.Smartlook

/**
 * An app screen that uses the SDK as an app would: it starts recording with its API key, marks
 * the password field secure, identifies its user, times a checkout and logs an event on a press.
 */
class ExampleActivity : Activity() {

    private var checkoutId: String? = null
    lateinit var pay: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val password = EditText(this).apply { setText("hunter2") }
        pay = Button(this).apply { text = "Pay" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(password, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150))
            addView(pay, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150))
        })

        // When the launching intent has no "apiKey" extra, the literal "example-key" is passed
        // instead.
        Smartlook.startWithActivity(intent.getStringExtra("apiKey") ?: "example-key", false, this, null)
        Smartlook.addSecureView(password)
        Smartlook.trackEventWithJson("user-42", "{\"plan\":\"pro\"}")
        checkoutId = Smartlook.getEventId("checkout")

        pay.setOnClickListener {
            Smartlook.logEventWithProperty("pay pressed", "amount", "25.00")
            // The let skips endEvent when getEventId returned null.
            checkoutId?.let { Smartlook.endEvent(it) }
        }
    }
}
