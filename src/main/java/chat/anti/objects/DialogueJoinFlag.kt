/*
 * Pairs a dialogue id with a fixed joined flag.
 */
package chat.anti.objects

class DialogueJoinFlag(val dialogueId: String, val joined: Boolean)
