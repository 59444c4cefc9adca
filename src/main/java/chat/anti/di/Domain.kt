/*
 * Declares the shared dependencies the app reads from one place: dialogue data, server A/B test
 * state, feature flags and dialogue moderators.
 */
package chat.anti.di

import chat.anti.apiv2.FeatureFlags
import chat.anti.apiv2.ServerAbTestRepository
import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.repositories.DialogueModeratorsRepository

interface Domain {
    val dialogueRepository: DialogueRepository
    val serverAbTestRepository: ServerAbTestRepository
    val featureFlags: FeatureFlags
    val dialogueModeratorsRepository: DialogueModeratorsRepository
}
