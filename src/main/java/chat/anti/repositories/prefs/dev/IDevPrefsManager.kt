package chat.anti.repositories.prefs.dev

interface IDevPrefsManager
