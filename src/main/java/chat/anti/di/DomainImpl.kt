/*
 * Builds the app's dependency graph on demand and hands it out through one process-wide instance.
 * Each dependency sits behind its own Kotlin lazy, so it is created on first read and the same
 * object is returned after that. The Retrofit client is shared by the dialogue and profile APIs,
 * and the A/B test repository is also returned as the feature flags. init must run before
 * getDomain. init also reads the A/B test state at once, which builds that repository and, through
 * it, the profile repository, profile API, Retrofit client and token provider.
 */
package chat.anti.di

import android.content.Context
import chat.anti.apiv2.FeatureFlags
import chat.anti.apiv2.ServerAbTestRepository
import chat.anti.apiv2.ServerAbTestRepositoryImpl
import chat.anti.apiv2.common.SessionTokenInterceptor
import chat.anti.apiv2.common.TokenProvider
import chat.anti.apiv2.common.TokenProviderImpl
import chat.anti.apiv2.common.networkErrorInterceptor
import chat.anti.apiv2.common.versionInterceptor
import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.apiv2.dialogues.DialogueRepositoryImpl
import chat.anti.apiv2.dialogues.api.DialogueApi
import chat.anti.apiv2.profile.ProfileRepository
import chat.anti.apiv2.profile.ProfileRepositoryImpl
import chat.anti.apiv2.profile.api.ProfileApi
import chat.anti.helpers.DBHelper
import chat.anti.helpers.Utils
import chat.anti.helpers.getDottedVersion
import chat.anti.repositories.DialogueModeratorsInMemoryRepository
import chat.anti.repositories.DialogueModeratorsRepository
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The constructor is private, so instances come only from init, which keeps the context for the
 * debuggable check and the database helper.
 */
class DomainImpl private constructor(private val context: Context): Domain {

    private val tokenProviderLazy = lazy {
        createTokenProvider()
    }

    private val retrofitLazy = lazy {
        createRetrofit()
    }

    private val dialogueApiLazy = lazy {
        createDialogueApi()
    }

    private val dialogueRepositoryLazy = lazy {
        createDialogueRepository()
    }

    private val dialogueModeratorsRepositoryLazy = lazy {
        createDialogueModeratorsRepository()
    }

    private val dbHelperLazy = lazy {
        createDbHelper()
    }

    private val serverAbTestRepositoryLazy = lazy {
        createServerAbTestRepository()
    }

    private val profileApiLazy = lazy {
        createProfileApi()
    }

    private fun createProfileApi() = retrofit.create(ProfileApi::class.java)

    private val profileRepositoryLazy = lazy {
        createProfileRepository()
    }

    private fun createProfileRepository() = ProfileRepositoryImpl(profileApi)

    private fun createRetrofit(): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = if (Utils.isDebuggable(context)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // OkHttp runs application interceptors in the order they are added, so the logger sees
        // each request before the session token, version and network error interceptors handle it.
        val client = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(SessionTokenInterceptor(tokenProvider))
            .addInterceptor(versionInterceptor)
            .addInterceptor(networkErrorInterceptor)
            .build()
        return Retrofit.Builder()
            .baseUrl(chat.anti.InitializeHelper.serverUrl("./", "https://mobile-elb.chatexample.example//"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }

    /**
     * Returns the concrete type so that one lazy value can serve as both serverAbTestRepository
     * and featureFlags.
     */
    private fun createServerAbTestRepository(): ServerAbTestRepositoryImpl {
        return ServerAbTestRepositoryImpl(profileRepository)
    }

    private fun createTokenProvider() = TokenProviderImpl()

    private fun createDbHelper() = DBHelper.getInstance(context)

    private fun createDialogueApi(): DialogueApi {
        return retrofit.create(DialogueApi::class.java)
    }

    private fun createDialogueModeratorsRepository() = DialogueModeratorsInMemoryRepository()

    /**
     * `getDottedVersion()` is read once, when the repository is first built, and baked into the
     * version sent with each chat list request.
     */
    private fun createDialogueRepository(): DialogueRepository {
        return DialogueRepositoryImpl(
            dialogueApi = dialogueApi,
            appVersion = "android/examplechat/${getDottedVersion()}",
            appFlavor = "examplechat",
            dbHelper = dbHelper
        )
    }

    override val dialogueRepository: DialogueRepository
        get() = dialogueRepositoryLazy.value

    override val serverAbTestRepository: ServerAbTestRepository
        get() = serverAbTestRepositoryLazy.value

    /**
     * This is the same object as serverAbTestRepository, not a second instance, so state read
     * through either property is shared.
     */
    override val featureFlags: FeatureFlags
        get() = serverAbTestRepositoryLazy.value

    override val dialogueModeratorsRepository: DialogueModeratorsRepository
        get() = dialogueModeratorsRepositoryLazy.value

    val dbHelper: DBHelper
        get() = dbHelperLazy.value

    internal val dialogueApi: DialogueApi
        get() = dialogueApiLazy.value

    val profileApi: ProfileApi
        get() = profileApiLazy.value

    val profileRepository: ProfileRepository
        get() = profileRepositoryLazy.value

    val retrofit: Retrofit
        get() = retrofitLazy.value

    val tokenProvider: TokenProvider
        get() = tokenProviderLazy.value

    companion object {

        /**
         * Replaced on every init call, so a second init builds a fresh graph, while callers that
         * still hold the old Domain keep using the old objects.
         */
        private var instance: Domain? = null

        @JvmStatic
        fun init(context: Context) {
            instance = DomainImpl(context)
            // The result is unused; reading it only forces the A/B test repository and its
            // dependencies to be built during init instead of on first use.
            instance?.serverAbTestRepository?.isEnabled()
        }

        @JvmStatic
        fun getDomain(): Domain {
            // Throws NullPointerException if init has not run yet.
            return instance!!
        }

    }

}
