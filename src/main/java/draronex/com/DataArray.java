package draronex.com;

import java.util.Arrays;

/**
 * Growable array of byte values, each kept in a short as given (the wire sends the low byte).
 * Every request, packed bus frame and reply payload travels as one of these.
 */
public class DataArray {
	private short[] data = new short[16];
	private int size = 0;

	public DataArray() {
	}

	/**
	 * Parses a comma-separated list of hex bytes, e.g. "0x01,0x0C" gives [0x01, 0x0C]. Whitespace is
	 * ignored ("0x 8" is 0x08), the 0x prefix is optional and "" gives an empty array.
	 */
	public DataArray(String hexList) {
		// Whitespace is removed before the split, so "0x 8" is read as "8". Empty tokens from ""
		// or a trailing comma are skipped. A token that is not hex throws NumberFormatException.
		for (String tok : hexList.replaceAll("\\s", "").split(",")) {
			if (tok.startsWith("0x") || tok.startsWith("0X")) {
				tok = tok.substring(2);
			}
			if (!tok.isEmpty()) {
				add((short) Integer.parseInt(tok, 16));
			}
		}
	}

	/** Copy of buf[0..len-1]. */
	public DataArray(short[] buf, int len) {
		this(buf, 0, len);
	}

	/** Copy of buf[start..start+len-1]. */
	public DataArray(short[] buf, int start, int len) {
		for (int i = 0; i < len; i++) {
			add(buf[start + i]);
		}
	}

	/** The first len bytes, stored unsigned. */
	public DataArray(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			// & 0xFF turns the signed byte -1 into 255.
			add((short) (buf[i] & 0xFF));
		}
	}

	public void add(short value) {
		if (size == data.length) {
			// Capacity starts at 16, so doubling never starts from 0.
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = value;
	}

	/** Appends a copy of buf[0..len-1]. */
	public void add(short[] buf, int len) {
		for (int i = 0; i < len; i++) {
			add(buf[i]);
		}
	}

	public short get(int index) {
		// The bound is size, not capacity, so slots left behind by clear() cannot be read.
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return data[index];
	}

	public int length() {
		return size;
	}

	public void clear() {
		// Capacity and old values stay. Later adds overwrite them from index 0.
		size = 0;
	}

	/** The bytes as upper-case hex separated by spaces, e.g. "41 00 BE 3F A8 13". */
	public String binaryToString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Only the low byte is printed. For example, -1 or 0x1FF both print "FF".
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "[" + binaryToString() + "]";
	}
}
