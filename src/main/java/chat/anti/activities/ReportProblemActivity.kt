/*
 * Runs a screen where a user picks a problem category, fills in the matching form, attaches files
 * and sends a description. The state lives in ReportProblemViewModel. The activity collects its
 * uiStateFlow to set the header text and choose the visible block, and collects its filesFlow to
 * render the numbered attachment list. Click handlers and the back press mostly call ViewModel
 * methods, and the screen redraws from the flows that follow. Attaching goes through a storage
 * permission check, then a system chooser, then a merge of the picked URIs into the ViewModel
 * list, capped at maxFiles.
 */
package chat.anti.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkManager

import chat.anti.helpers.Utils

import kotlinx.coroutines.launch

import com.antiland.R

class ReportProblemActivity : BaseDesignActivity() {

    // --- ViewModel ---
    private lateinit var viewModel: ReportProblemViewModel

    // --- UI references ---
    private lateinit var problemItemsBlock: LinearLayout
    private lateinit var contactFormBlock: LinearLayout
    private lateinit var appealTextFormBlock: LinearLayout
    private lateinit var contentTextFormBlock: LinearLayout
    /**
     * The blocks that showFormBlock hides on every state emission before it reveals the one for
     * the current form; problemThankYou is handled separately and is not in this list.
     */
    private lateinit var topLevelBlocks: List<LinearLayout>
    private lateinit var headerText: TextView
    private lateinit var sendButton: Button
    private lateinit var selectFilesButton: Button

    // files UI
    private lateinit var problemFilesContainer: LinearLayout
    private lateinit var problemFileList: TextView
    private lateinit var clearFileList: Button


    // --- file picker ---
    private lateinit var selectMultipleFiles: ActivityResultLauncher<Intent>

    // ===== Activity lifecycle =====
    companion object {
        // Links the request made in requestStoragePermission to its answer in
        // onRequestPermissionsResult.
        private const val PERM_REQ_READ_MEDIA = 101
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_problem)

        // Scoped to this activity, so the same ViewModel and its flows outlive configuration
        // changes.
        viewModel = ViewModelProvider(this).get(ReportProblemViewModel::class.java)

        // Inside an open form, back returns to the category list through resetForm. On the list or
        // the thank-you screen, the callback disables itself and re-dispatches, so the next
        // handler or the default back behaviour runs.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val state = viewModel.uiStateFlow.value

                if (state.currentForm != FormType.NONE &&
                    state.currentForm != FormType.FINISHED
                ) {
                    viewModel.resetForm()
                } else {
                    // Disabling must come first; otherwise the re-dispatch below would reach this
                    // same callback again and loop.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        this.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // Order matters: the collectors started in observeViewModel can receive the current
        // StateFlow value right away and write to the lateinit views, so those views must be bound
        // first.
        bindViews()
        observeViewModel()
        // registerForActivityResult must be called before the activity is started, which is why it
        // runs in onCreate.
        registerFilePicker()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only one permission is ever requested, so only the first result is checked.
        if (requestCode == PERM_REQ_READ_MEDIA) {
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // On grant, openFilePicker now passes its permission check and goes on to the file cap
            // check and the chooser.
            if (granted) {
                // сразу открываем пикер
                openFilePicker()
            } else {
                Toast.makeText(this, getString(R.string.DISCLOSURE_PERMISSION), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ===== Observe VM =====
    private fun observeViewModel() {
        // Each collect suspends for as long as its flow runs, so the two flows need separate
        // coroutines; lifecycleScope cancels both when the activity is destroyed.
        lifecycleScope.launch {
            viewModel.uiStateFlow.collect { state ->
                showHeaderTitle(state)
                showFormBlock(state)
            }
        }
        lifecycleScope.launch {
            viewModel.filesFlow.collect { list ->
                val sb = StringBuilder()
                // For example, two URIs become "1: a.png\n2: b.pdf\n". An empty list hides the
                // container, so clearFiles collapses the section.
                list.forEachIndexed { idx, uri ->
                    sb.append("${idx + 1}: ${queryDisplayName(uri)}\n")
                }
                problemFileList.text = sb.toString()
                problemFilesContainer.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    private fun hasStoragePermission(): Boolean {
        // From API 33 (TIRAMISU) storage access is split into media permissions, and only the
        // image one is checked there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Requests exactly the permission that hasStoragePermission checks; a grant of anything else
     * would not satisfy that check.
     */
    private fun requestStoragePermission() {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        ActivityCompat.requestPermissions(this, arrayOf(perm), PERM_REQ_READ_MEDIA)
    }

    /**
     * The checks run in order: permission, then the file cap, then the chooser.
     */
    private fun openFilePicker() {
        if (!hasStoragePermission()) {
            requestStoragePermission()
            return
        }
        // This only stops the picker once the list is already full; a multi-selection that goes
        // past the cap is trimmed in handleSelectedFiles.
        if (!viewModel.canAddFile()) {
            Toast.makeText(this, "Max: ${viewModel.maxFiles}", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val intent = Intent().apply {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "application/pdf", "text/*"))
                action = Intent.ACTION_GET_CONTENT
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            selectMultipleFiles.launch(Intent.createChooser(intent, getString(R.string.FILES)))
        } catch (e: Exception) {
            // A failure to launch is logged and shown only as a generic error toast.
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.ERROR), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showHeaderTitle(state: ReportProblemUiState) {
        // A when expression over an enum must be exhaustive, so adding a FormType value stops
        // compilation until it gets a header here.
        headerText.text = when (state.currentForm) {
            FormType.NONE      -> getString(R.string.REPORT_A_PROBLEM)
            FormType.PAYMENT   -> getString(R.string.RAP_PAYMENT)
            FormType.BUG       -> getString(R.string.RAP_BUG)
            FormType.APPEAL    -> getString(R.string.RAP_APPEAL)
            FormType.CONTENT   -> getString(R.string.RAP_CONTENT)
            FormType.FINISHED  -> getString(R.string.THANK_YOU)
        }
    }

    private fun setNumberedList(view: TextView, items: List<String>) {
        val sb = StringBuilder()
        // For example, ["Tap", "Press"] becomes "1) Tap\n2) Press\n", including the trailing
        // newline.
        items.forEachIndexed { index, text ->
            sb.append("${index + 1}) $text\n")
        }
        view.text = sb
    }

    // --- File picker ---
    private fun registerFilePicker() {
        // Only RESULT_OK is handled, so cancelling the chooser leaves the file list unchanged.
        selectMultipleFiles = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                handleSelectedFiles(result.data)
            }
        }
    }

    /**
     * Returns "Unknown file" when the query returns null, has no rows, lacks a DISPLAY_NAME column
     * or throws. It can return null if the provider stores a null name.
     */
    private fun queryDisplayName(uri: Uri): String? {
        var name: String? = "Unknown file"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) name = c.getString(idx)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return name
    }

    private fun handleSelectedFiles(data: Intent?) {
        if (data == null) return

        val collected = mutableListOf<Uri>()
        // A multi-selection arrives in clipData and a single pick usually arrives in data.
        // clipData is checked first so a multi-item result is not cut down to one URI.
        if (data.clipData != null) {
            val clip = data.clipData!!
            for (i in 0 until clip.itemCount) collected.add(clip.getItemAt(i).uri)
        } else if (data.data != null) {
            collected.add(data.data!!)
        }

        if (collected.isNotEmpty()) {
            // Worked example: with maxFiles 5, 3 files attached and 4 picked, allowed is 2, the
            // toast reads "Max 2", and the first two picks are appended for a total of 5.
            // Duplicate URIs are not filtered out.
            val cur = viewModel.filesFlow.value.toMutableList()
            val allowed = viewModel.maxFiles - cur.size
            if (collected.size > allowed) {
                Toast.makeText(this, "Max $allowed", Toast.LENGTH_SHORT).show()
                cur.addAll(collected.take(allowed))
            } else cur.addAll(collected)
            viewModel.setFiles(cur)
        }
    }

    private fun hideBlocks(blocksToHide: List<LinearLayout>) {
        blocksToHide.forEach { it.visibility = View.GONE }
    }

    /**
     * Runs on every APPEAL emission. setOnClickListener replaces the previous listener, so
     * repeated calls do not stack handlers. The profile screen receives viewModel.key under the
     * "userId" extra.
     */
    private fun setupAppealForm() {
        findViewById<TextView>(R.id.problemBerryLink).apply {
            setTextColor(resources.getColor(R.color.link_color))
            setOnClickListener {
                val intent = Intent(this@ReportProblemActivity, ProfileView::class.java)
                intent.putExtra("userId", viewModel.key)
                startActivity(intent)
            }
        }

        findViewById<TextView>(R.id.problemCommunityGuidelineLink).apply {
            setTextColor(resources.getColor(R.color.link_color))
            setOnClickListener {
                Utils.openWebView(viewModel.guidelinesUrl, this@ReportProblemActivity)
            }
        }
    }

    /**
     * Rebuilds the four-step instruction text each time the CONTENT form is shown.
     */
    private fun setupContentForm() {
        val steps = listOf(
            getString(R.string.INFO_TAP_MESSAGE),
            getString(R.string.INFO_PRESS_REPORT),
            getString(R.string.INFO_TAP_PROFILE),
            getString(R.string.INFO_PRESS_BLOCK)
        )
        val link = findViewById<TextView>(R.id.problemReportSteps)
        setNumberedList(link, steps)

        findViewById<TextView>(R.id.problemReportCommunityGuidelineLink).apply {
            setTextColor(resources.getColor(R.color.link_color))
            setOnClickListener {
                Utils.openWebView(viewModel.guidelinesUrl, this@ReportProblemActivity)
            }
        }
    }

    private fun showFormBlock(state: ReportProblemUiState) {
        // Called for every uiState emission. Hiding all top-level blocks first leaves at most one
        // of them visible for the current form.
        hideBlocks(topLevelBlocks)

        when (state.currentForm) {
            FormType.NONE -> {
                problemItemsBlock.visibility = View.VISIBLE
            }

            FormType.PAYMENT, FormType.BUG -> {
                contactFormBlock.visibility = View.VISIBLE
                // PAYMENT and BUG share one contact block and one description field. Focusing the
                // field and calling SHOW_IMPLICIT opens the keyboard on it.
                findViewById<EditText>(R.id.problemDescription).apply {
                    requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            FormType.APPEAL -> {
                appealTextFormBlock.visibility = View.VISIBLE
                setupAppealForm()
            }
            FormType.CONTENT -> {
                contentTextFormBlock.visibility = View.VISIBLE
                setupContentForm()
            }
            FormType.FINISHED -> {
                findViewById<LinearLayout>(R.id.problemThankYou).visibility = View.VISIBLE
            }
        }
    }

    // ===== binding UI =====
    private fun bindViews() {
        // These views stay local because only their click handlers use them.
        val faq = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.problemFaq)
        val payment = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.problemPayment)
        val appeal = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.problemAppeal)
        val content = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.problemContent)
        val bug = findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.problemBug)
        val headerBackButton = findViewById<ImageView>(R.id.problemHeaderBackButton)

        problemItemsBlock = findViewById<LinearLayout>(R.id.problemItems)
        contactFormBlock = findViewById<LinearLayout>(R.id.contactForm)
        headerText = findViewById<TextView>(R.id.problemHeaderText)

        appealTextFormBlock = findViewById(R.id.appealTextForm)
        contentTextFormBlock = findViewById(R.id.contentTextForm)

        sendButton = findViewById(R.id.problemSendButton)
        selectFilesButton = findViewById(R.id.problemScreenshotButton)

        problemFilesContainer = findViewById<LinearLayout>(R.id.problemFilesContainer)
        problemFileList = findViewById<TextView>(R.id.problemFileList)
        clearFileList = findViewById<Button>(R.id.problemClearFilesButton)

        topLevelBlocks = listOf(
            problemItemsBlock,
            contactFormBlock,
            appealTextFormBlock,
            contentTextFormBlock
        )

        // Matches the back callback. When the dispatcher is used, the press goes through that
        // still-enabled callback, and its else branch disables it and re-dispatches.
        headerBackButton.setOnClickListener {
            val state = viewModel.uiStateFlow.value
            if (state.currentForm != FormType.NONE &&
                state.currentForm != FormType.FINISHED
            ) {
                viewModel.resetForm()
            } else onBackPressedDispatcher.onBackPressed()
        }

        faq.setOnClickListener {
            Utils.openWebView(viewModel.tutorialUrl, this)
        }

        payment.setOnClickListener { viewModel.selectPayment() }
        appeal.setOnClickListener { viewModel.selectAppeal() }
        content.setOnClickListener { viewModel.selectContent() }
        bug.setOnClickListener { viewModel.selectBug() }

        selectFilesButton.setOnClickListener { openFilePicker() }
        clearFileList.setOnClickListener { viewModel.clearFiles() }

        // Reads the shared problemDescription text at click time and passes it to the ViewModel,
        // together with a WorkManager taken from the application context rather than the activity.
        sendButton.setOnClickListener {
            val wm = WorkManager.getInstance(applicationContext)
            viewModel.enqueueFeedbackUpload(
                wm,
                findViewById<EditText>(R.id.problemDescription).text.toString()
            )
        }
    }

}
