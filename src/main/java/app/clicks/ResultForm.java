package app.clicks;

/**
 * The form that shows a challenge's result; its listener is told of it.
 */
public final class ResultForm {
    /**
     * Declares no methods; it only names the type of the form's listener.
     */
    public interface Listener {
    }
}
