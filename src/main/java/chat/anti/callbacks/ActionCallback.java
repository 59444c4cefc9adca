package chat.anti.callbacks;

/**
 * Callback with a single result hook; each subclass says what happens with the result.
 */
public abstract class ActionCallback {
    public abstract void onResult(Object result);
}
