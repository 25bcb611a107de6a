/*
 * Holds one diagnostic trouble code's ID and description together with a search flag and search
 * ID, all set and read through plain accessors with no validation.
 */
package draronex.com;

public class DTC_File {
	private String dtcDescription;
	private String dtcID;
	private boolean isSearch;
	private String searchID;

	/**
	 * Starts every string empty and the flag false, so getters return non-null values until a
	 * setter is given null.
	 */
	public DTC_File() {
		dtcDescription = new String();
		dtcID = new String();
		isSearch = false;
		searchID = new String();
	}

	public String dtcDescription() {
		return dtcDescription;
	}

	public String dtcID() {
		return dtcID;
	}

	public boolean isSearch() {
		return isSearch;
	}

	public String searchID() {
		return searchID;
	}

	public void setDtcDescription(String dtcDescription) {
		this.dtcDescription = dtcDescription;
	}

	public void setDtcID(String dtcID) {
		this.dtcID = dtcID;
	}

	public void setIsSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	public void setSearchID(String searchID) {
		this.searchID = searchID;
	}
}
