package app.tasks;

/**
 * Holds the optional listener that a {@link ClearTask} tells when the session is cleared.
 */
public final class SessionController {
    public interface ClearListener {
        void onCleared();
    }

    /**
     * May be null, since the listener is optional; check before calling onCleared.
     */
    public final ClearListener clearListener;

    public SessionController(ClearListener clearListener) {
        this.clearListener = clearListener;
    }
}
