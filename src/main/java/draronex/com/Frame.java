package draronex.com;

import java.util.ArrayList;

/**
 * Ordered list of DataArray references: the bus frames of one packed request, or the sub-packets
 * of one reply. clear() empties the list only; the arrays themselves are left as they are.
 */
public class Frame {
	private final ArrayList<DataArray> items;

	public Frame() {
		items = new ArrayList<DataArray>();
	}

	/** capacity is a size hint only; the frame starts empty. */
	public Frame(int capacity) {
		// ArrayList throws on a negative capacity, so it is clamped to 0.
		items = new ArrayList<DataArray>(Math.max(capacity, 0));
	}

	public Frame(DataArray first) {
		this();
		items.add(first);
	}

	public void add(DataArray data) {
		// The array is held by reference. Later changes to it show through this frame.
		items.add(data);
	}

	public DataArray get(int index) {
		return items.get(index);
	}

	public int count() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
