package unnamed;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of everything exchanged between apps: the sender id, its own broadcast id, and the thread
 * (id plus broadcast id) of the process it belongs to. Serializable so it can be sent and stored.
 */
public abstract class ExtraBaseObject implements Serializable {

	private String id;// Unique identifier
	private long threadBroadcastId;// Thread broadcast ID
	private String threadId;// Thread ID
	private final long broadcastId;// Broadcast ID

	public static String getPackageName(final Context context) {
		return context.getApplicationContext().getPackageName();
	}

	public boolean matchesPackage(LocationDatabase settings) {
		return getId().equals(getPackageName(settings.getContext()));
	}

	/**
	 *
	 * initialized for a new process
	 */
	public ExtraBaseObject(LocationDatabase settings, ExtraBaseObject parent) {
		// With a parent, the object joins the parent's thread. Without one, it starts its own
		// thread, equal to itself.
		setId(getPackageName(settings.getContext()));
		this.broadcastId = nextBroadcastId(settings);
		if (parent != null) {
			setThreadId(parent.getThreadId());
			setThreadBroadcastId(parent.getThreadBroadcastId());
		} else {
			setThreadId(getId());
			setThreadBroadcastId(getBroadcastId());
		}
	}

	/**
	 *
	 * Creates an object with the given id and broadcast id, which is also its own thread
	 */
	public ExtraBaseObject(String id, long broadcastId) {
		this.id = id;
		this.broadcastId = broadcastId;
		setThreadId(id);
		setThreadBroadcastId(broadcastId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSameId(ExtraBaseObject other) {
		return other != null && getId().equals(other.getId());
	}

	public boolean isSameThread(ExtraBaseObject other) {
		// For this code only the broadcast ids are compared. Otherwise both must match, with the
		// thread id compared case-insensitively, unlike isSameId.
		if (threadBroadcastId == RunDecider.RunReason.NOT_MABSUT_OR_RESCUE.getCode()) {
			return other.getThreadBroadcastId() == threadBroadcastId;
		}
		return getThreadBroadcastId() == other.getThreadBroadcastId()
				&& getThreadId().equalsIgnoreCase(other.getThreadId());
	}

	public long getThreadBroadcastId() {
		return threadBroadcastId;
	}

	private void setThreadBroadcastId(long threadBroadcastId) {
		this.threadBroadcastId = threadBroadcastId;
	}

	public String getThreadId() {
		return threadId;
	}

	private void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public long getBroadcastId() {
		return broadcastId;
	}

	/**
	 *
	 * Increments and stores the broadcast counter
	 */
	private static synchronized long nextBroadcastId(LocationDatabase settings) {
		// Read, increment, store. Synchronized so that two objects in this process never get the
		// same id; a stored 41 yields 42.
		long nextId = settings.getLongSetting(KLConstants.BROADCAST_ID_COUNTER) + 1;
		settings.putLong(KLConstants.BROADCAST_ID_COUNTER, nextId);
		return nextId;
	}

	@Override
	public String toString() {
		return "ExtraBaseObject [id=" + id + ", broadcastId=" + broadcastId + ", threadId=" + threadId
				+ ", threadBroadcastId=" + threadBroadcastId + "]";
	}

	public static boolean containsMatch(ExtraBaseObject me, ArrayList<? extends ExtraBaseObject> container) {
		boolean isFound = false;
		for (ExtraBaseObject subject : container) {
			if (me.isSameId(subject)) {
				isFound = true;
				break;
			}
		}
		return isFound;
	}

	/**
	 * An empty source gives true. Each source object (with filterMe, each of me's thread) needs a
	 * target with the same id, and the search stops at the first miss. me is used only when a
	 * filter is on, so it may be null when both filters are false.
	 */
	public static <T extends ExtraBaseObject, O extends ExtraBaseObject> boolean isEveryMatched(ExtraBaseObject me,
			ArrayList<T> source, boolean filterMe, ArrayList<O> target, boolean filterTarget) {
		boolean response = true;
		for (ExtraBaseObject sourceObject : source) {
			if (filterMe && !me.isSameThread(sourceObject))
				continue;
			response = false;
			for (ExtraBaseObject targetObject : target) {
				if (filterTarget && !me.isSameThread(targetObject))
					continue;

				if (targetObject.isSameId(sourceObject)) {
					response = true;
					break;
				}
			}
			if (!response)
				break;
		}
		return response;
	}

}
