package app.clicks;

/**
 * Receives the result form's outcome through a {@link CallbackAdapter}.
 */
public class ResultController {
}
