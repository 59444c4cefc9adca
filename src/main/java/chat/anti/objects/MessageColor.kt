/*
 * Pairs a color name with whether that color is currently enabled.
 */
package chat.anti.objects

class MessageColor(val colorName: String?, @get:JvmName("isEnabled") var enabled: Boolean)
