/*
 * Declares an abstract class with no members, so nothing here runs.
 */
package chat.anti.helpers;

public abstract class PlaceholderHelper {
}
