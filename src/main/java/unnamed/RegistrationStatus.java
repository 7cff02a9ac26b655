/*
 * Registration outcomes, each with a fixed integer code: SUCCESS is 0, failures use 1 through 10,
 * and SUCCESS_UNKNOWN and UNKNOWN use 998 and 999.
 */
package unnamed;

public enum RegistrationStatus {
	NO_DEVELOPER_KEY(1),
	DEVELOPER_KEY_INVALID(2),
	INVALID_JSON_FIELDS_FROM_SERVER(3),
	INVALID_JSON_OBJECT_FROM_SERVER(4),
	USER_HACK(5),
	REST_CLIENT_FAILURE(6),
	FAILURE_CREATING_CONNECTION_PARAMETERS(7),
	NO_INTERNET_CONNECTION(8),
	NO_PERMISSION(9),
	SERVER_UNKNOWN(10),
	UNKNOWN(999),
	SUCCESS_UNKNOWN(998),
	SUCCESS(0);
	private final int code;
	RegistrationStatus(int i) {
		this.code = i;
	}
	public int getCode() {
		return code;
	}
}
