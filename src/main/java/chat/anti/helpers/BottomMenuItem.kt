/*
 * Identifies which bottom-menu slot BottomMenuController treats as selected.
 */
package chat.anti.helpers

enum class BottomMenuItem {
    Chat,
    Featured,
    Profile,
    Contacts,
    Settings
}
