/*
 * Outcome of a single HTTP request; UNKNOWN is the value before any result is recorded.
 */
package unnamed;

public enum RequestStatus {
	SUCCESS, FAILURE, UNKNOWN;
	public boolean isSuccess() {
		return RequestStatus.SUCCESS == this;
	}
}
