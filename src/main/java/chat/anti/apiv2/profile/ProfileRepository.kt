package chat.anti.apiv2.profile

import chat.anti.apiv2.profile.api.UserOptionResponse

/**
 * Repository responsible for user-related v2 operations.
 */
interface ProfileRepository {

    /**
     * Retrieves user options such as SuperMessages and ChatInputs AB tests.
     */
    suspend fun getUserOptions(): Result<UserOptionResponse>
}
