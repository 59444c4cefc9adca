package chat.anti.objects

/**
 * colorName is fixed at construction; only enabled can change.
 */
class MessageColor(val colorName: String?, var enabled: Boolean)
