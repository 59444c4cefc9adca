/*
 * Gives the current Parse config's eulaVersion as text, or null when getLong yields zero.
 */
package chat.anti.helpers.extensions

import com.parse.ParseConfig

fun getCurrentEulaVersion() = ParseConfig.getCurrentConfig().getEulaVersion() ?: ParseConfig.getCurrentConfig().getEulaVersion()

fun ParseConfig.getEulaVersion() = getLong("eulaVersion").takeIf { it != 0L }?.toString()
