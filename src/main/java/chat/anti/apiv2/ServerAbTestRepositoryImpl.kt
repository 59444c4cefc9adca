package chat.anti.apiv2

import chat.anti.apiv2.profile.ProfileRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Follows the server's "ab.android.send.ui" option. isEnabled never blocks: until the options
 * have arrived it answers false and starts fetching them; a failed fetch is tried again on the
 * next call.
 */
class ServerAbTestRepositoryImpl(private val profileRepository: ProfileRepository) : ServerAbTestRepository {

    @Volatile
    private var enabled: Boolean? = null
    private val fetching = AtomicBoolean(false)

    override fun isEnabled(): Boolean {
        enabled?.let { return it }
        if (fetching.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch {
                profileRepository.getUserOptions().onSuccess { enabled = it.chatInputUiAb?.state == true }
                fetching.set(false)
            }
        }
        return false
    }
}
