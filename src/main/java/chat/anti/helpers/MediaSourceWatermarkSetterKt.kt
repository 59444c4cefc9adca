/*
 * Declares an empty class with no members or behaviour.
 */
package chat.anti.helpers

class MediaSourceWatermarkSetterKt
