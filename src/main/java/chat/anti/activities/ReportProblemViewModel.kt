/*
 * Keeps the report-problem screen's state: the chosen form type and the attached file URIs, each
 * exposed to the UI as a read-only StateFlow. The select methods swap only the form in the current
 * state via copy, while resetForm also clears canGoBack. On submit, enqueueFeedbackUpload builds a
 * subject from the form type and body, packs subject, body and URIs into WorkManager input data,
 * and enqueues a FeedbackUploadWorker that waits for a network connection. Once the request is
 * enqueued the form moves to FINISHED, so the upload's own outcome is not tracked here.
 */
package chat.anti.activities

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import chat.anti.helpers.getNormalizedLocale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class ReportProblemViewModel : ViewModel() {
    private object Constants {
        const val MAX_FILES = 5
    }

    /**
     * Computed once when the view model is created, so both URL getters keep using this locale
     * even if it changes later.
     */
    private val pathSegment = getNormalizedLocale()
    // UI State
    private val _uiState = MutableStateFlow(ReportProblemUiState())
    val uiStateFlow: StateFlow<ReportProblemUiState> = _uiState.asStateFlow()

    // Files State
    private val _files = MutableStateFlow<List<Uri>>(emptyList())
    val filesFlow: StateFlow<List<Uri>> = _files.asStateFlow()

    // Web URLs
    val guidelinesUrl: String get() =
        "https://chatapp.example/$pathSegment/guidelines/"

    val tutorialUrl: String get() =
        "https://chatapp.example/$pathSegment/tutorial/"

    val key: String
        get() = "YOUR_FEEDBACK_KEY"

    // Navigation
    fun selectBug() {
        _uiState.value = _uiState.value.copy(currentForm = FormType.BUG)
    }

    fun selectContent() {
        _uiState.value = _uiState.value.copy(currentForm = FormType.CONTENT)
    }

    fun selectPayment() {
        _uiState.value = _uiState.value.copy(currentForm = FormType.PAYMENT)
    }

    fun selectAppeal() {
        _uiState.value = _uiState.value.copy(currentForm = FormType.APPEAL)
    }

    fun resetForm() {
        _uiState.value = _uiState.value.copy(currentForm = FormType.NONE, canGoBack = false)
    }

    // File handling
    fun setFiles(uris: List<Uri>) {
        _files.value = uris
    }

    fun clearFiles() {
        _files.value = emptyList()
    }

    /**
     * setFiles does not enforce the cap, so callers check this before adding; with 4 files it
     * returns true, with 5 it returns false.
     */
    fun canAddFile(): Boolean =
        _files.value.size < maxFiles

    val maxFiles: Int
        get() = Constants.MAX_FILES

    fun enqueueFeedbackUpload(
        workManager: WorkManager,
        feedbackBody: String,
    ) {

        viewModelScope.launch {
            // The form is read when the coroutine runs, so a select call made just before it still
            // picks the prefix.
            val type = _uiState.value.currentForm
        // Any other form, including CONTENT and APPEAL, falls back to the generic prefix.
        val prefix = when (type) {
            FormType.PAYMENT -> "BILLING: "
            FormType.BUG -> "BUG: "
            else -> "FEEDBACK: "
        }

        // Shortens the trimmed body for the subject: a 45-character body becomes its first 30
        // characters plus "...", giving 33, while 30 or fewer are kept as they are.
        val subject = feedbackBody.trim().let {
            if (it.length > 30) it.take(30) + "..." else it
        }

        // Caps the URIs at maxFiles even if setFiles was given more, and converts each to a string
        // because Data holds no Uri values.
        val urisJson = _files.value.take(maxFiles).map { it.toString() }

        val inputData = Data.Builder()
            .putString("key_subject", prefix + subject)
            .putString("key_body", feedbackBody)
            .putStringArray("key_uris", urisJson.toTypedArray())
            .build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED) // Run only on connection
            .build()

        // The exponential backoff starts at 30 seconds and applies only when the worker asks for a
        // retry; the tag lets the work be queried or cancelled as a group.
        val workRequest = OneTimeWorkRequestBuilder<FeedbackUploadWorker>()
            .setInputData(inputData)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS) // Retry in 30s if fail
            .addTag("FeedbackUploadWorker")
            .build()

        workManager.enqueue(workRequest)

            // Set right after enqueueing, not after the upload finishes.
            _uiState.value = _uiState.value.copy(currentForm = FormType.FINISHED)
        }
    }
}
