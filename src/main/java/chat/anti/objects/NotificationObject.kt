/*
 * Immutable value for one notification: title, message, dialogue, numeric id and a date stored as
 * a long. Two notifications are equal only when all five fields match.
 */
package chat.anti.objects

class NotificationObject(val title: String?, val message: String?, val dialogueId: String?, val id: Int, val date: Long) {
    /**
     * body and notificationId are alternate names that return message and id.
     */
    val body: String?
        get() = message

    val notificationId: Int
        get() = id

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationObject) return false
        if (title != other.title) return false
        if (message != other.message) return false
        if (dialogueId != other.dialogueId) return false
        if (id != other.id) return false
        if (date != other.date) return false
        return true
    }

    /**
     * Combines the same five fields that equals checks, with null strings counting as 0. Equal
     * notifications therefore hash alike and can key sets or maps.
     */
    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (dialogueId?.hashCode() ?: 0)
        result = 31 * result + id
        result = 31 * result + date.hashCode()
        return result
    }

    override fun toString(): String {
        return "NotificationObject(title=$title, message=$message, dialogueId=$dialogueId, id=$id, date=$date)"
    }
}
