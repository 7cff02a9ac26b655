package unnamed;

import java.util.ArrayList;

/**
 * List of received objects of one kind. Receiver threads add while a round reads, so every method
 * is synchronized and getItems() hands out a copy.
 */
public class ExtraList<T extends ExtraBaseObject> {

	private final ArrayList<T> items = new ArrayList<T>();

	public ExtraList() {
	}

	public synchronized void add(T item) {
		items.add(item);
	}

	public synchronized void clear() {
		items.clear();
	}

	/**
	 * Returns a copy, so the caller may iterate while others add.
	 */
	public synchronized ArrayList<T> getItems() {
		return new ArrayList<T>(items);
	}
}
