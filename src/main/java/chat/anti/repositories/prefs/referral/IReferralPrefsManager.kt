package chat.anti.repositories.prefs.referral

interface IReferralPrefsManager {
}
