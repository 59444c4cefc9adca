/*
 * Holds one static method whose body is empty and does nothing when called.
 */
package chat.anti.helpers;

public abstract class StubHelper {
    public static void stub() {
        // stub
    }
}
