/*
 * Exposes the stored referral code as one read-write property.
 */
package chat.anti.repositories.prefs.referral

interface IReferralPrefsManager {
    var referralCode: String
}
