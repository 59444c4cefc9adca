/*
 * Declares an empty class AdressBook with no members or behavior.
 */
package chat.anti.objects

class AdressBook
