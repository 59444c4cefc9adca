/*
 * Declares no members; BetaAlertPrefsManager implements it as a marker type.
 */
package chat.anti.repositories.prefs.betaalert

interface IBetaAlertPrefsManager
