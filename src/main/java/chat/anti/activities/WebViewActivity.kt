/*
 * Shows the page passed in the "link" extra inside a WebView, handing any URL that contains
 * "mailto" to another app through an ACTION_VIEW intent. The client overrides both
 * shouldOverrideUrlLoading overloads with the same check, since the request-based one is used on
 * API 24 and up and the string-based one on older devices. onResume and onPause record in Utils
 * whether this screen is visible.
 */
package chat.anti.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import chat.anti.helpers.Utils
import com.antiland.R
import com.flurry.android.FlurryAgent

class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers pass the URL here so it arrives under the same extra key that onCreate reads.
         */
        fun start(activity: Activity, link: String) {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("link", link)
            activity.startActivity(intent)
        }
    }

    private fun openUri(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val webview = findViewById<WebView>(R.id.webview)
        val link = intent.getStringExtra("link")
        // With a null or empty link, no client is set and nothing is loaded, leaving an empty
        // WebView.
        if (!link.isNullOrEmpty()) {
            webview.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // triggered for sdk 24+
                    val url = request.url.toString()
                    // The match is on the text anywhere in the URL, not only the scheme; returning
                    // true stops the WebView from loading it, and false lets it load normally.
                    if (url.contains("mailto")) {
                        openUri(url)
                        return true
                    }
                    return false
                }

                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String
                ): Boolean {
                    if (url.contains("mailto")) {
                        openUri(url)
                        return true
                    }
                    return false
                }
            }

            webview.loadUrl(link)
        }
    }

    override fun onPause() {
        super.onPause()

        Utils.currentScreen = "none"
        Utils.screenVisible = false
    }

    override fun onResume() {
        super.onResume()

        Utils.currentScreen = "webview"
        Utils.screenVisible = true

        FlurryAgent.logEvent("Web_DidAppear")
    }
}
