/*
 * Picks a delay in milliseconds from the time since the previous call, keeping that time in one
 * shared object.
 */
package chat.anti.messagebus

object DelayCalculator {
    private var lastCallTime: Long? = null

    fun calculateDelay(): Long {
        val currentTime = System.currentTimeMillis() // the current time in milliseconds

        val delay = if (lastCallTime == null) {
            1000L // 1 second
        } else {
            // A gap of 1500 ms gives 3000 and 5000 ms gives 5000, while 2500 or 15000 ms fall to
            // else and give 1000.
            when (currentTime - lastCallTime!!) {
                in 1000..2000 -> 3000L // 3 seconds
                in 3000..10000 -> 5000L // 5 seconds
                else -> 1000L // 1 second
            }
        }

        lastCallTime = currentTime
        return delay
    }
}
