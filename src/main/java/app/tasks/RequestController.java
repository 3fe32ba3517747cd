package app.tasks;

/**
 * Sends requests through its channel; the callback gets what was sent.
 */
public final class RequestController {
    public interface Callback {
        void onSent(String message);
    }

    /**
     * Held as a plain Object, so no channel type is checked at construction.
     */
    public final Object channel;
    public final Callback callback;

    public RequestController(Object channel, Callback callback) {
        this.channel = channel;
        this.callback = callback;
    }
}
