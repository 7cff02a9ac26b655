package unnamed;

/**
 * Typed key of a local setting (KitLocateLclTable). The user flag is stored with each value.
 */
public class LclSetting<T> extends SettingKey {

	private final long key;
	private final T defaultValue;

	/**
	 * A key that is not a user setting.
	 */
	public LclSetting(long key, T defaultValue) {
		this(key, defaultValue, false);
	}

	public LclSetting(long key, T defaultValue, boolean userSetting) {
		this.key = key;
		this.defaultValue = defaultValue;
		setEnabled(userSetting);
	}

	@Override
	public long getKey() {
		return key;
	}

	/**
	 * Returned by the getters when nothing is stored under the key.
	 */
	public T getDefaultValue() {
		return defaultValue;
	}

	/**
	 * A new key with the same id and user flag and another default, so it reads and writes the
	 * same row.
	 */
	public LclSetting<T> withDefault(T defaultValue) {
		return new LclSetting<T>(key, defaultValue, isEnabled());
	}
}
