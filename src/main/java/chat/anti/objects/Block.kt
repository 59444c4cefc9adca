/*
 * Declares an empty class with no state and no members.
 */
package chat.anti.objects

class Block
