/*
 * Declares the agreement contract: two acceptance flags, an accepted version string, their setters
 * and an isEulaAccepted query.
 */
package chat.anti.repositories.prefs.eula

interface IEULAPrefsManager {

    val isAgreementAccepted: Boolean

    fun setAgreementAccepted(value: Boolean)

    val isNewEulaAccepted: Boolean

    val acceptedAgreementVersion: String

    fun setNewEulaAccepted(value: Boolean)

    fun setAcceptedAgreementVersion(value: String)

    fun isEulaAccepted(): Boolean

}
