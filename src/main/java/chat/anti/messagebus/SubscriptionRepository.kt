package chat.anti.messagebus

/**
 * Сервис для работы с подписками на каналы
 */
interface SubscriptionRepository {
    /**
     * Подписаться на обновления каналов
     *
     * @param[channels] список каналов, на которые нужно подписаться
     */
    suspend fun subscribeChannels(channels: List<Channel>): List<Channel>?

    /**
     * Отписаться от канала
     *
     * @param[channel] канал, от которого нужно отписаться
     */
    suspend fun unsubscribeChannel(channel: Channel): List<Channel>?

    /**
     * Получить список каналов, на которые подписано текущее приложение
     */
    suspend fun fetchSubscriptions(): List<Channel>

    /**
     * Запомнить offset канала, на который уже есть подписка
     *
     * @param[channel] канал с новым offset
     */
    suspend fun updateOffsets(channel: Channel)
}
