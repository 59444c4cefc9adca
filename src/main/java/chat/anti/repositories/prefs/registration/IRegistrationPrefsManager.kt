package chat.anti.repositories.prefs.registration

interface IRegistrationPrefsManager {
}
