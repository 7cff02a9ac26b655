/*
 * Carries one process request between apps: a payload with location, reuse and motion data plus a
 * force flag. Its id and broadcast id also serve as its own thread, which ProcessManager uses to
 * filter matching replies.
 */
package unnamed;

public class ExtraProcess extends ExtraBaseObject {

	private ProcessPayload processInfo;
	private boolean force;// Forced run

	public ExtraProcess(String id, int broadcastId, boolean force, ProcessPayload processInfo) {
		super(id, broadcastId);
		this.force = force;
		this.processInfo = processInfo;
	}

	/**
	 * @return the processInfo
	 */
	public ProcessPayload getProcessInfo() {
		return processInfo;
	}

	@Override
	public String toString() {
		return "ExtraProcess [lvLocation=" + processInfo.getLocation() + ", reuseOldLocation="
				+ processInfo.isReuseOldLocation() + ", iterationCall=" + processInfo.isLocationRequested() + ", force="
				+ force + ", motionStatesMap=" + processInfo.getMotionStates() + "]";
	}

	/**
	 * @return the force
	 */
	public boolean isForce() {
		return force;
	}

}
