/*
 * Lets the user pick the old or new design with two radio buttons, then records the choice and
 * moves on to registration. onCreate lays the screen out edge to edge, sets showDesignSwitcher on
 * PrefsRepository and wires the buttons. Each radio click updates the shared useNewDesign field,
 * unchecks the other button and enables Continue. Continue then stores the choice in
 * PrefsRepository, sets an analytics user property, logs an event, starts RegOne and finishes this
 * screen.
 */
package chat.anti.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import chat.anti.repositories.PrefsRepository
import com.antiland.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder

class DesignSelectorActivity : AppCompatActivity() {

    /**
     * Only the two radio click listeners write this, and the Continue listener reads it, so
     * Continue saves whichever radio was clicked last.
     */
    private var useNewDesign: Boolean = false



    private fun setupButtons() {
        val rbUseOldDesign = findViewById<RadioButton>(R.id.rbUseOldDesign)
        val rbUseNewDesign = findViewById<RadioButton>(R.id.rbUseNewDesign)
        val btnContinue = findViewById<Button>(R.id.btnContinue)

        // === LISTENERS ===
        rbUseOldDesign.setOnClickListener {
            useNewDesign = false
            // Each listener clears the other button by hand, so at most one of the two stays
            // checked after any click.
            rbUseNewDesign.isChecked = false
            btnContinue.isEnabled = true
        }

        rbUseNewDesign.setOnClickListener {
            useNewDesign = true
            rbUseOldDesign.isChecked = false
            btnContinue.isEnabled = true
        }

        btnContinue.setOnClickListener {
            // Saving runs before openRegistration because that call finishes this activity.
            saveDesignChoice(useNewDesign)
            openRegistration()
        }
    }

    private fun trackDesignChoice(isNewDesign: Boolean) {
        val eventName = if (isNewDesign) {
            "user_changed_to_new_design"
        } else {
            "user_changed_to_old_design"
        }
        // Gives "unknown" both when the intent carries no extras and when start_screen is absent
        // from them.
        val start = intent.extras?.getString("start_screen", "unknown") ?: "unknown"

        FirebaseAnalytics.getInstance(this).logEvent(eventName, ParametersBuilder().apply {
            // The boolean is sent as the text "true" or "false".
            param("new_design_selected", if (isNewDesign) "true" else "false")
            param("start_screen", start)
        }.bundle)
    }

    private fun saveDesignChoice(isNewDesign: Boolean) {
        val prefsRepository = PrefsRepository.getInstance()
        prefsRepository.useNewDesign = isNewDesign
        val designType = if (isNewDesign) "new" else "old"
        FirebaseAnalytics.getInstance(this).setUserProperty("design_variant", designType)
        trackDesignChoice(isNewDesign)
    }

    private fun openRegistration() {
        val intent = Intent(this@DesignSelectorActivity, RegOne::class.java)
        // If RegOne is already in the back stack, the activities above it are cleared; finish()
        // also drops this screen so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_design_selector)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        val prefsRepository = PrefsRepository.getInstance()
        // Set on every onCreate, before any choice is made.
        prefsRepository.showDesignSwitcher = true

        setupButtons()

    }
}
