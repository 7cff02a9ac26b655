/*
 * Holds the outcome of an election, one master and its slaves, plus allCandidates containing both,
 * and moves it to and from LocationDatabase. ProcessManager loads the previous selection, builds
 * and broadcasts a new one, then saves the final one. isSameSelection compares two outcomes for
 * logging.
 */
package unnamed;

import java.util.ArrayList;

public class ExtraSelection extends ExtraBaseObject {

	private ExtraParameters master;
	private ArrayList<ExtraParameters> slaves;

	// All elements container
	private ArrayList<ExtraParameters> allCandidates;

	public ExtraSelection(LocationDatabase settings, ExtraBaseObject parent, ExtraParameters master,
			ArrayList<ExtraParameters> slaves) {
		super(settings, parent);
		this.master = master;
		this.slaves = slaves;
		// allCandidates is a separate list built once, slaves first and then the master. Later
		// changes to the slaves list do not reach it, and a null master is still added.
		allCandidates = new ArrayList<ExtraParameters>();
		allCandidates.addAll(slaves);
		allCandidates.add(master);
	}

	/**
	 * @return the master
	 */
	public ExtraParameters getMaster() {
		return master;
	}

	/**
	 * @return the slaves
	 */
	public ArrayList<ExtraParameters> getSlaves() {
		return slaves;
	}

	/**
	 * Clearing first leaves only this selection's members stored. Each keeps the master flag set
	 * by the election, which loadSelection relies on.
	 */
	public void saveSelection(LocationDatabase settings) {
		settings.deleteAllSelections();
		settings.saveSelections(allCandidates);
	}

	/**
	 * If several stored entries are flagged master, the last one wins; if none is, master is null.
	 * The null parent starts a fresh thread and advances the broadcast counter.
	 */
	public static ExtraSelection loadSelection(LocationDatabase settings) {
		ArrayList<ExtraParameters> selections = settings.getSelections();
		ExtraParameters master = null;
		ArrayList<ExtraParameters> slaves = new ArrayList<ExtraParameters>();
		for (ExtraParameters selection : selections) {
			if (selection.isMaster()) {
				master = selection;
			} else {
				slaves.add(selection);
			}
		}
		return new ExtraSelection(settings, null, master, slaves);
	}

	/**
	 * @return the allCandidates
	 */
	public ArrayList<ExtraParameters> getAllCandidates() {
		return allCandidates;
	}

	/*
	 * Compares only the master and the slaves by id, not the thread they came
	 * from. A null selection, master or slave list only matches another null.
	 */
	public static boolean isSameSelection(ExtraSelection selectionA, ExtraSelection selectionB) {

		if (selectionB == null && selectionA != null)
			return false;

		if (selectionA == null && selectionB != null)
			return false;

		if (selectionA == null)
			return true;

		ExtraParameters masterA = selectionA.getMaster();
		ExtraParameters masterB = selectionB.getMaster();

		ArrayList<ExtraParameters> slavesA = selectionA.getSlaves();
		ArrayList<ExtraParameters> slavesB = selectionB.getSlaves();

		if (masterB == null && masterA != null)
			return false;

		if (masterB != null && masterA == null)
			return false;

		if (masterA != null && !masterA.isSameId(masterB))
			return false;// ID not equals

		if (slavesA == null && slavesB != null)
			return false;

		if (slavesA != null && slavesB == null)
			return false;

		if (slavesA != null & slavesB != null) {
			// Only A's slaves are searched for in B, so with duplicates [x, x] and [x, y] count as
			// the same.
			if (slavesA.size() != slavesB.size())
				return false;

			if (!ExtraBaseObject.isEveryMatched(null, slavesA, false, slavesB, false)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		return "getId()=" + getId() + ", getThreadBroadcastId()=" + getThreadBroadcastId() + ", getThreadId()="
				+ getThreadId() + ", getBroadcastId()=" + getBroadcastId() + "ExtraSelection [master=" + master
				+ ", slaves=" + slaves + "]";
	}

}
