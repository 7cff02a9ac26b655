package unnamed;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Result of a location selection or filter: the location, and whether it is accepted, i.e. may
 * be logged and stored.
 */
public class LocationResult {

	private boolean accepted;
	private KLLocationValue value;

	/**
	 * Not accepted, no location.
	 */
	public LocationResult() {
		this(false, null);
	}

	public LocationResult(boolean accepted, KLLocationValue value) {
		this.accepted = accepted;
		this.value = value;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public KLLocationValue getValue() {
		return value;
	}

	public void setValue(KLLocationValue value) {
		this.value = value;
	}
}
