package chat.anti.objects

/**
 * A country of the dial-code lists: its name (the key stored in the prefs), its dial prefix such
 * as "+44" and its ISO region code such as "GB". Rows made with "none" are list separators.
 */
class Country(val name: String, val prefix: String, val isoCode: String)
