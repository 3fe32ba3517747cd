package app.options;

/**
 * Makes options; DEFAULT makes one that records whether it is enabled.
 */
public enum OptionSource {
    DEFAULT;

    /**
     * Each call returns a new FlagOption that keeps flag as enabled.
     */
    public Option create(boolean flag) {
        return new FlagOption(flag);
    }

    static final class FlagOption implements Option {
        final boolean enabled;

        FlagOption(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
