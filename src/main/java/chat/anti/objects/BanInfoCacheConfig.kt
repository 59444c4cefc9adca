/*
 * Holds a single TTL read from JSON, where -1 switches the local cache off. Parse failures are
 * caught and become null.
 */
package chat.anti.objects

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

class BanInfoCacheConfig {
    @SerializedName("localCacheTTL")
    var localCacheTTL = 0L
        private set

    /**
     * Any value other than -1 counts as enabled, including 0 and other negative numbers.
     */
    val isLocalCacheEnabled: Boolean
        get() = localCacheTTL != -1L

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BanInfoCacheConfig) return false

        return localCacheTTL == other.localCacheTTL
    }

    override fun hashCode(): Int {
        return localCacheTTL.hashCode()
    }

    override fun toString(): String {
        return "BanInfoCacheConfig(localCacheTTL=$localCacheTTL)"
    }

    companion object {
        private val gson: Gson = GsonBuilder().serializeNulls().create()

        /**
         * Errors are printed and yield null, and empty input also gives null, so callers must
         * handle null.
         */
        fun fromJson(json: String): BanInfoCacheConfig? {
            return try {
                gson.fromJson(json, BanInfoCacheConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
