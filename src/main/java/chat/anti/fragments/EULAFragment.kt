/*
 * Shows the end-user agreement as a full-screen dialog and reports the user's choice to the parent
 * fragment manager. The link labels get a bullet prefix and open locale-specific pages in
 * WebViewActivity. Accepting stores the acceptance flags and the current agreement version in
 * preferences, while declining clears acceptance. Either way the answer is posted as a fragment
 * result under REQUEST_KEY. The dialog never dismisses itself, so whatever listens on that key has
 * to close it.
 */
package chat.anti.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import chat.anti.activities.WebViewActivity
import chat.anti.helpers.getNormalizedLocale
import chat.anti.helpers.extensions.getCurrentEulaVersion
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.eula.IEULAPrefsManager
import com.antiland.R

class EULAFragment : DialogFragment(R.layout.fragment_eula) {

    /**
     * Fetched from PrefsRepository on each access and used only through its EULA preference
     * methods.
     */
    private val prefsManager: IEULAPrefsManager
        get() = PrefsRepository.getInstance()

    /**
     * Each view getter calls requireView, so these properties are valid only while the fragment
     * has a view; reading one before onViewCreated or after onDestroyView throws
     * IllegalStateException.
     */
    private val userAgreementLink: TextView
        get() = requireView().findViewById(R.id.userAgreementLink)

    private val communityGuidelinesLink: TextView
        get() = requireView().findViewById(R.id.communityGuidelinesLink)

    private val acceptButton: Button
        get() = requireView().findViewById(R.id.accept)

    private val declineButton: Button
        get() = requireView().findViewById(R.id.decline)

    override fun onStart() {
        super.onStart()
        // Sized in onStart, after the dialog has been created, so that it fills the screen over a
        // black background.
        dialog?.window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        communityGuidelinesLink.apply {
            text = "\u2022 ${getString(R.string.COMMUNITY_GUIDELINES)}"
            setOnClickListener(::openUserAgreement)
        }

        userAgreementLink.apply {
            text = "\u2022 ${getString(R.string.EULA_HEADER)}"
            setOnClickListener(::openTerms)
        }

        acceptButton.setOnClickListener(::onAcceptClicked)
        declineButton.setOnClickListener(::onDeclineClicked)
    }

    /**
     * The unused View parameter lets these handlers be passed as method references to
     * setOnClickListener.
     */
    private fun openUserAgreement(view: View) = openWebPage("useragreement")

    private fun openTerms(view: View) = openWebPage("terms")

    private fun onAcceptClicked(view: View){
        acceptEula()
    }

    private fun onDeclineClicked(view: View){
        declineEula()
    }

    /**
     * The page path is locale then topic, so a normalized locale of "en" with topic "terms" opens
     * the site path en/terms.
     */
    private fun openWebPage(topic: String) {
        val url = "https://examplechat.example/" + getNormalizedLocale() + "/" + topic
        WebViewActivity.start(requireActivity(), url)
    }

    private fun acceptEula() {
        prefsManager.setAgreementAccepted(true)
        prefsManager.setNewEulaAccepted(true)
        // The version is stored only when one is known; a null version leaves the stored value
        // unchanged.
        getCurrentEulaVersion()?.let {
            prefsManager.setAcceptedAgreementVersion(it)
        }
        // REQUEST_KEY serves both as the result key and as the bundle key that holds the boolean
        // answer.
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(REQUEST_KEY to true)
        )
    }

    private fun declineEula(){
        // Only the acceptance flag is cleared; the new-agreement flag and the stored version keep
        // their old values.
        prefsManager.setAgreementAccepted(false)
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(REQUEST_KEY to false)
        )
    }

    companion object

}
