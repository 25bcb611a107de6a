package draronex.com;

/**
 * Name of one data-stream item; empty when the look-up found none.
 */
public class DS_File {
	/**
	 * When built by DataBaseBin.searchDS this is never null, because a miss passes "".
	 */
	private final String dsName;

	public DS_File(String dsName) {
		this.dsName = dsName;
	}

	public String dsName() {
		return dsName;
	}
}
