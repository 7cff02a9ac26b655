package unnamed;

/**
 * Typed key of a global setting (KitLocateGlbTable), which only the server fills. Not a
 * SettingKey, so it cannot be passed to the local put and remove methods.
 */
public class GlbSetting<T> {

	private final long key;
	private final T defaultValue;

	public GlbSetting(long key, T defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public long getKey() {
		return key;
	}

	/**
	 * Returned by the getters when the server sent no value for the key.
	 */
	public T getDefaultValue() {
		return defaultValue;
	}
}
