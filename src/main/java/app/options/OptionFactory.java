/*
 * Creates an Option by passing the flag to OptionSource.DEFAULT.create.
 */
package app.options;

public final class OptionFactory {
    public final Option createOption(boolean flag) {
        return OptionSource.DEFAULT.create(flag);
    }
}
