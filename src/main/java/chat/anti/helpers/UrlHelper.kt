/*
 * Classifies URLs in text as profile, group or allowed links by regex and extracts the id that
 * profile and group links capture. The three regex lists are filled once, when the object is first
 * used. They come from Parse config keys, or from the built-in patterns if anything fails. The
 * is…Url checks look for a match anywhere in the text, and extractId and isTaskLink build on them.
 */
package chat.anti.helpers

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.parse.ParseConfig

object UrlHelper {
    private val appUrlRegexes = listOf(
        "(?:^| )https://(?:www.)?(short.example|messenger.example|appsite.example|game.appsite.example|merch.appsite.example|nft.appsite.example|go.applink.example)(?:[/?#:]|$| |\n)",
        "(?:^| )https://(?:m.)?(youtu.be|youtube.com)/",
        "(?:^| )https://www.google.[a-z]{2,4}/",
        "(?:^| )https://img.messenger.example/large/",
        "(?:^| )https://s3.amazonaws.com/s3appmedia/",
        "(?:^| )https://play.google.com/store/apps/details\\?id=com.example.app",
        "(?:^| )https://play.google.com/store/apps/details\\?id=com.example.messenger"
    ).map {
        Regex(it)
    }

    /**
     * Group 1 is the id: 2–30 letters, digits, hyphens or dots, then one letter or digit, so 3–31
     * characters.
     */
    private val chatUrlRegexes = listOf(
        "(?:^| )https://(?:applink.example/g|groups.appsite.example)/([a-zA-Z0-9-.]{2,30}[a-zA-Z0-9]{1})(?:$| |\n)",
        "(?:^| )https://(?:messenger|appsite).app.link/?\\?chat=([a-zA-Z0-9-.]{2,30}[a-zA-Z0-9]{1})(?:$| |\n)"
    ).map {
        Regex(it)
    }

    private val userUrlRegexes = listOf(
        "(?:^| )https://(?:applink.example/u|applink.example|u.appsite.example)/([a-zA-Z0-9-.]{2,30}[a-zA-Z0-9]{1})(?:$| |\\n)",
        "(?:^| )https://(?:messenger|appsite).app.link/?\\?uid=([a-zA-Z0-9-.]{2,30}[a-zA-Z0-9]{1})(?:$| |\\n)"
    ).map {
        Regex(it)
    }

    private var profileUrlRegexes: List<Regex>? = null
    private var groupUrlRegexes: List<Regex>? = null
    private var allowedUrlRegexes: List<Regex>? = null

    fun isProfileOrGroupUrl(url: String): Boolean {
        return isGroupUrl(url) || isProfileUrl(url)
    }

    fun isGroupUrl(url: String) = groupUrlRegexes?.any {
        it.containsMatchIn(url)
    } ?: false

    fun isProfileUrl(url: String) = profileUrlRegexes?.any {
        it.containsMatchIn(url)
    } ?: false

    fun isAllowedUrl(url: String) = allowedUrlRegexes?.any {
        it.containsMatchIn(url)
    } ?: false


    /**
     * This is a plain substring check: the text must name one of the two site hosts and neither
     * the profile host nor the group host.
     */
    fun isExternalAntiUrl(url: String) = url.run {
        !contains("u.appsite.example")
                && !contains("groups.appsite.example")
                && (contains("messenger.example") || contains("appsite.example"))
    }

    /**
     * A profile-form link whose id is an app package (ids of users hold no dots): Utils.handleLink
     * opens that app with startTask.
     */
    fun isTaskLink(url: String) = extractId(url).contains('.')

    /**
     * Group patterns are tried first, so a URL that matches both yields the group id. No match
     * yields an empty string.
     */
    fun extractId(url: String): String {
        if (isGroupUrl(url)) {
            groupUrlRegexes?.let {
                if (it.isNotEmpty()) return extractFirstGroup(it, url)
            }
        } else if (isProfileUrl(url)) {
            profileUrlRegexes?.let {
                if (it.isNotEmpty()) return extractFirstGroup(it, url)
            }
        }
        return ""
    }

    /**
     * The first regex that matches supplies capture group 1, so every pattern, including those
     * from config, needs a capture group.
     */
    private fun extractFirstGroup(regexes: List<Regex>, url: String) = regexes.firstOrNull {
        it.containsMatchIn(url)
    }?.find(url)?.groupValues?.get(1) ?: ""

    init {
        try {
            profileUrlRegexes =
                ParseConfig.getCurrentConfig().getList<String>("androidProfileURLRe").map {
                    Regex(it as String)
                }

            groupUrlRegexes = ParseConfig.getCurrentConfig().getList<String>("androidGroupURLRe").map {
                Regex(it as String)
            }

            // The allowed patterns arrive as a JSON array string, which Gson decodes into strings.
            val allowedUrls = ParseConfig.getCurrentConfig().getString("androidAllowedURLRe")
            val listOfAllowedUrls = object: TypeToken<List<String>>() {}.type

            val allowedUrlRegexesFromParse = Gson().fromJson<List<String>>(allowedUrls, listOfAllowedUrls)
                .map {
                    Regex(it)
                }

            // Profile and group patterns also count as allowed. The !! relies on both being set
            // just above.
            allowedUrlRegexes = allowedUrlRegexesFromParse +
                    profileUrlRegexes!! +
                    groupUrlRegexes!!

        } catch (e: Exception) {
            // Bad JSON, an invalid pattern or any other exception replaces all three lists with
            // built-in ones, so config and built-in patterns never mix.
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error parsing allowed urls")
            FirebaseCrashlytics.getInstance().recordException(e)
            profileUrlRegexes = userUrlRegexes
            groupUrlRegexes = chatUrlRegexes
            allowedUrlRegexes = appUrlRegexes + userUrlRegexes + chatUrlRegexes
        }
    }

}
