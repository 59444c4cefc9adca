/*
 * Base callback whose success, failure and progress hooks do nothing until a subclass overrides
 * them.
 */
package chat.anti.interfaces;

public abstract class CustomCallback {
    public void onSuccess(Object data) {
    }

    public void onFailure(Object data) {
    }

    public void onProgress(Object data) {
    }
}
