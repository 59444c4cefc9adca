/*
 * Lists four date buckets, with NULL as a separate constant.
 */
package chat.anti.objects

enum class DateCheckResult {
    TODAY, YESTERDAY, LONG_AGO, NULL
}
