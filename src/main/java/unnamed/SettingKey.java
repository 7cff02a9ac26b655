package unnamed;

/**
 * Abstract base with a long value and an enabled flag.
 */
public abstract class SettingKey
{
    abstract public long getKey();

    /**
     * Starts as false. The setter is package-private, so only this package can change it.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
