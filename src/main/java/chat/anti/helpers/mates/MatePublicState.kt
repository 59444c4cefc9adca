/*
 * Relationship tags; MateResponse assigns PAIRED, AWAITING or REQUESTED per list.
 */
package chat.anti.helpers.mates

enum class MatePublicState {
  NONE, REQUESTED, PAIRED, REJECTED, AWAITING
}
