/*
 * Checked exception that carries only a message, passed straight to Exception's constructor.
 */
package chat.anti.objects;

public class RegistrationException extends Exception {
    public RegistrationException(String message) {
        super(message);
    }
}
