package chat.anti.objects

/**
 * The id lists are untyped, so callers must cast their elements.
 */
class ExistingMessagesUpdateOutput(
    val lastId: Long,
    val lastDummyId: Long,
    /**
     * @property oldIds массив со старыми id сообщений
     */
    val oldIds: List<*>,
    val oldDummyIds: List<*>
)
