/*
 * Numbers for the main screen tabs, saved by the navigation helper.
 */
package chat.anti.helpers

enum class MainActivityFragment(val fragmentNumber: Int) {
    MyChats(1), FeaturedChats(0), Contacts(2);
}
