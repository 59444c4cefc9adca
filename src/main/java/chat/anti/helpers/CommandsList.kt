/*
 * Tells whether chat text begins with one of the known slash commands.
 */
package chat.anti.helpers

object CommandsList {
    private val commands = listOf(
        "/bonus", "/ban", "/appealban", "/report", "/crystal",
        "/chart", "/karmaweek", "/setmylink", "/setgrouplink", "/groupkarmawall", "/groupspwall", "/memes",
        "/mememovie", "/memefriends", "/memesocial", "/memedog", "/memecat", "/member",
        "/anticard", "/magicball", "/mafia", "/battleship"
    )

    @JvmStatic
    fun isCommand(text: String?) : Boolean{
        // Only the first space-separated word must match exactly: "/ban bob" is a command, while
        // "/bans" and null are not.
        if (text?.startsWith("/") == true) {
            return text.split(" ")[0] in commands
        }
        return false
    }
}
