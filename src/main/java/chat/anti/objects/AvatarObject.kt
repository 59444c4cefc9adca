/*
 * Wraps one privately settable integer and prints it as plain digits.
 */
package chat.anti.objects

class AvatarObject {
    var value = 0
        private set
    override fun toString(): String {
        return value.toString()
    }
}
