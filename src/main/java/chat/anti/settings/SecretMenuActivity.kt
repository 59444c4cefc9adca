/*
 * Provides a hidden diagnostics screen with two rate-limited send actions and, for admin users, a
 * log viewer. onCreate hides the admin buttons and reveals the log viewer when isAdmin is set. It
 * enables each send button only if that button's own PrefsRepository timestamp is older than the
 * cooldown. The log dump button asks for an optional tag; sendReceipts then asks for confirmation,
 * collects the debug log and uploads it through the sendReceipts cloud function. The receipts
 * button asks for confirmation and hands off to Utils.sendReceipts.
 */
package chat.anti.settings

import android.os.Bundle
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import chat.anti.databinding.ActivitySecretMenuBinding
import chat.anti.helpers.Utils
import chat.anti.helpers.showConfirmDialog
import chat.anti.interfaces.CustomCallback
import chat.anti.repositories.PrefsRepository

import com.antiland.R
import com.parse.FunctionCallback
import com.parse.ParseCloud

import java.util.Date
import java.util.HashMap

class SecretMenuActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the cloud callback in sendReceipts reads it after the upload returns,
     * so it has to be set before any button can be pressed.
     */
    lateinit var binding: ActivitySecretMenuBinding

    /**
     * The optional tag str is passed on to Utils.collectDebugLog; a null tag comes from the
     * dialog's onSuccess path.
     */
    private fun sendReceipts(str: String?) {
        val activity = this
        // Nothing is collected or uploaded unless the user confirms, which reaches onProgress.
        showConfirmDialog("Are you sure?", activity, object : CustomCallback() {
            override fun onProgress(result: Any) {
                val logs = Utils.collectDebugLog(activity, Runtime.getRuntime(), str)
                // With no log collected the method returns before showing progress or calling the
                // server, so neither the button nor lastLogDump changes.
                if (logs == null) {
                    return
                }
                val params = HashMap<String, String>()
                params.put("data", logs)
                Utils.showProgress(activity)
                ParseCloud.callFunctionInBackground<Any>("sendReceipts", params, FunctionCallback { _, parseException ->
                    if (parseException == null) {
                        // Only a successful upload disables the dump button and stamps lastLogDump.
                        // On an error the button stays enabled so the user can retry.
                        activity.binding.logDumpButton.setEnabled(false)
                        PrefsRepository.getInstance().lastLogDump = Date().getTime()
                        Utils.showStatusMessage(activity, "OK", 1)
                    } else {
                        Utils.showStatusMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 1)
                    }
                    // Runs after either branch, so the progress shown just before the call is
                    // always dismissed.
                    Utils.hideProgressDialog(activity)
                })
            }
        })
    }

    private fun showLogs(str: String?) {
        // The log is collected fresh on every call and only displayed; no timestamp is touched, so
        // viewing logs has no cooldown.
        Utils.showAlert("logs", Utils.collectDebugLog(this, Runtime.getRuntime(), str), this)
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivitySecretMenuBinding.inflate(getLayoutInflater())
        setContentView(binding.getRoot())
        val currentUser = Utils.getCurrentUser()
        // The log and dev buttons stay hidden unless the user has isAdmin set.
        binding.viewLogsButton.setVisibility(View.INVISIBLE)
        binding.devButton.setVisibility(View.INVISIBLE)
        binding.devButton2.setVisibility(View.INVISIBLE)
        binding.devButton3.setVisibility(View.INVISIBLE)
        // getBoolean on a ParseObject reads a missing field as false, so users without isAdmin
        // keep the viewer hidden.
        if (currentUser != null && currentUser.getBoolean("isAdmin")) {
            binding.viewLogsButton.setVisibility(View.VISIBLE)
            binding.viewLogsButton.setOnClickListener {
                // A non-empty tag from onProgress is passed to showLogs, and onSuccess shows the
                // logs with no tag; an empty string entered in the dialog does nothing.
                Utils.showTextInputDialog("add tag", this, object : CustomCallback() {
                    override fun onProgress(result: Any) {
                        super.onProgress(result)
                        if (result is String) {
                            if (result.length > 0) {
                                showLogs(result)
                            }
                        }
                    }

                    override fun onSuccess(error: Any) {
                        super.onSuccess(error)
                        showLogs(null)
                    }
                })
            }
        }
        // Disabled first and re-enabled only past the cooldown. Example: a dump stamped five hours
        // ago gives 18,000,000 ms, above 14,400,000, so the button is enabled; one stamped an hour
        // ago gives 3,600,000 and it stays disabled.
        binding.logDumpButton.setEnabled(false)
        val lastLogDump = PrefsRepository.getInstance().lastLogDump
        val time = Date().getTime()
        // Both buttons can be used again only after four hours
        val cooldown = 14_400_000L
        // The comparison is strict, so at exactly four hours the button is still disabled.
        if (time - lastLogDump > cooldown) {
            binding.logDumpButton.setEnabled(true)
        }
        binding.sendReceiptsButton.setEnabled(false)
        // This uses lastReceiptsSend, a separate timestamp, so the two cooldowns run independently.
        if (time - PrefsRepository.getInstance().lastReceiptsSend > cooldown) {
            binding.sendReceiptsButton.setEnabled(true)
        }
        binding.logDumpButton.setOnClickListener {
            // Same tag flow as the log viewer, but the result goes to sendReceipts, which still
            // asks for confirmation before uploading.
            Utils.showTextInputDialog("add tag", this, object : CustomCallback() {
                override fun onProgress(result: Any) {
                    super.onProgress(result)
                    if (result is String) {
                        if (result.length > 0) {
                            sendReceipts(result)
                        }
                    }
                }

                override fun onSuccess(error: Any) {
                    super.onSuccess(error)
                    sendReceipts(null)
                }
            })
        }
        binding.sendReceiptsButton.setOnClickListener {
            val activity = this
            showConfirmDialog("Are you sure?", activity, object : CustomCallback() {
                override fun onProgress(result: Any) {
                    // The button is disabled and lastReceiptsSend is stamped before the send, so the
                    // cooldown starts whether or not the send succeeds.
                    activity.binding.sendReceiptsButton.setEnabled(false)
                    PrefsRepository.getInstance().lastReceiptsSend = Date().getTime()
                    // Progress and result reporting for this send are left to Utils.sendReceipts;
                    // this screen does not wait for it.
                    Utils.sendReceipts(activity)
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_secret, menu)
        try {
            // findItem returns null if the menu has no server item; setTitle on null then throws,
            // and the catch keeps the menu showing.
            menu.findItem(R.id.server).setTitle("https://mobile-elb.server.example/")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }
}
