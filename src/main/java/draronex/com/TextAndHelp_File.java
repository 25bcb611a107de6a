/*
 * Holds one search result: whether a search was flagged, its id, and the matched text or help
 * string, starting as false with empty strings.
 */
package draronex.com;

public class TextAndHelp_File 
{
	private boolean isSearch = false;
	private String searchID	= new String();
	private String textORhelp = new String();
	
	public boolean isSearch()
	{
		return isSearch;
	}
	
	public String searchID()
	{
		return searchID;
	}

	public void setIsSearch( boolean isSearch )
	{
		this.isSearch = isSearch;
	}
	
	public void setSearchID( String searchID )
	{
		this.searchID = searchID;
	}
	
	public void setTextOrHelp( String textOrHelp )
	{
		textORhelp = textOrHelp;
	}
	
	public String textORhelp()
	{
		return textORhelp;
	}
}
