/*
 * Holds one static method whose body does nothing when called.
 */
package chat.anti.helpers;

public abstract class NoOpHelper {
    public static void noOp() {
        // no-op
    }
}
