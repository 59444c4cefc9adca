package chat.anti.apiv2

import chat.anti.apiv2.profile.ProfileRepository
import chat.anti.apiv2.profile.api.UserOptionResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Follows the server's user options: "ab.android.send.ui" for the new conversation screen,
 * "ab.android.supermessages" for token messaging. Reads never block: until the options have
 * arrived they answer false and start fetching them; a failed fetch is tried again on the next
 * read.
 */
class ServerAbTestRepositoryImpl(private val profileRepository: ProfileRepository) : ServerAbTestRepository, FeatureFlags {

    @Volatile
    private var options: UserOptionResponse? = null
    private val fetching = AtomicBoolean(false)

    private fun options(): UserOptionResponse? {
        options?.let { return it }
        if (fetching.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch {
                profileRepository.getUserOptions().onSuccess { options = it }
                fetching.set(false)
            }
        }
        return null
    }

    override fun isEnabled(): Boolean = options()?.chatInputUiAb?.state == true

    override fun isTokenMessagingEnabled(): Boolean = options()?.superMessagesAb?.state == true
}
