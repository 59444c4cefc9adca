/*
 * Activity states a profile can report; ProfileBasic maps unknown or missing values to OFFLINE.
 */
package chat.anti.helpers.mates

enum class ProfileOnline {
    OFFLINE,
    ONLINE,
    AWAY,
    IDLE
}
