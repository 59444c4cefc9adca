/*
 * Holds which report form is showing and whether going back is allowed.
 */
package chat.anti.activities

data class ReportProblemUiState(
    val currentForm: FormType = FormType.NONE,
    val canGoBack: Boolean = false
)
