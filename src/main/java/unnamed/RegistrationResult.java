package unnamed;

/**
 * Outcome of a server exchange: the status code, whether it went well (KitLocate enabled), and
 * whether the server gave a definitive answer.
 */
public class RegistrationResult {

	private RegistrationStatus status;
	private boolean successful;
	private boolean registered = false;

	public RegistrationResult(RegistrationStatus status, boolean successful) {
		this.status = status;
		this.successful = successful;
	}

	/**
	 * Leaves the registered flag unchanged.
	 */
	public void setStatus(RegistrationStatus status, boolean successful) {
		this.status = status;
		this.successful = successful;
	}

	public void setStatus(RegistrationStatus status, boolean successful, boolean registered) {
		this.status = status;
		this.successful = successful;
		this.registered = registered;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * Same value as isSuccessful().
	 */
	public boolean isSuccess() {
		return successful;
	}

	/**
	 * True only after a definitive server answer.
	 */
	public boolean isRegistered() {
		return registered;
	}

	public RegistrationStatus getError() {
		return status;
	}
}
