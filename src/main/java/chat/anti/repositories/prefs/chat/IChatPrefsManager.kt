package chat.anti.repositories.prefs.chat

/**
 * Declares no members, so the counters need the concrete class.
 */
interface IChatPrefsManager
