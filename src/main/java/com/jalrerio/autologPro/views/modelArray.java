/*
 * Maps a vehicle make to a list of model names, fetches trim variants from the remote service, and
 * parses XML text into a DOM. models reads string-array resources named after the make with spaces
 * removed. variants sends a GET request through HTTPDataGet and waits for its result.
 * getDomElement is independent of both.
 */
package com.jalrerio.autologPro.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.text.search.HTTPDataGet;
import com.jalrerio.autologPro.utils.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class modelArray {
	private static String data;
	private Activity mActivity;
	
	public static String[] models (Context context, String make){
		// Spaces are stripped so that "Land Rover" looks up an array resource named LandRover. A
		// null make throws here, before the try.
		String s = make.replace(" ", "");
		String retString[]= new String[0];
	try{
		if (s.isEmpty())
			 s="Blank";
		
		if (s.equals("Ford"))
			retString = context.getResources().getStringArray(R.array.Ford);
		else
			retString = context.getResources().getStringArray(R.array.Blank);
		
		
		if(s != null && !s.isEmpty()) {
			String arrayName = "R.array." + s;
		}
		
		
		// getIdentifier returns 0 when no array has the name s. getStringArray(0) then throws, and
		// the catch leaves retString holding the Ford or Blank array picked above.
		int resourceInt = context.getResources().getIdentifier(s, "array", context.getPackageName());
		 retString = context.getResources().getStringArray(resourceInt);
	}catch (Exception e){
		e.getStackTrace();
	}
		
		return retString;
	}
	
	public static Object variants(Context context, String makeString, String modelString, String year){
		// Only spaces are escaped as %20; other characters enter the query string unchanged.
		if(makeString.isEmpty() == false)
			makeString=makeString.replaceAll(" ", "%20");
		String []empString = new String[1];
		if(modelString.isEmpty() == false)
			modelString= modelString.replaceAll(" ", "%20");
		
		 String url= Constants.BASE_URL + "gvar?gvar=gvar&make="+makeString+"&model="+modelString+"&year="+year+"&u=YOUR_USERNAME&p=YOUR_PASSWORD";
	
		String apiFormat="make="+makeString+"&model="+modelString+"&year="+year;
		try {
			HTTPDataGet myTask = new HTTPDataGet(context, data);

			// get() blocks the calling thread until the task's background work returns its result.
			Object response = myTask.execute(url).get();
		
			return response;
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch(ExecutionException e){
			e.printStackTrace();
		}
		
		// On interruption or failure the caller gets a one-element array whose only entry is null,
		// not a task response.
		return empString;
		
	}

	public Document getDomElement(String xml){
	    Document doc = null;
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // If the parser does not support the DOCTYPE feature, the exception is only logged and
	    // parsing still goes ahead.
	    try {
	        // refuse DOCTYPE declarations where the parser supports it
	        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException e) {
	        Log.e("Error: ", e.getMessage());
	    }
	    try {
	 
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(xml));
	        doc = db.parse(is); 
	 
	    } catch (ParserConfigurationException e) {
	        Log.e("Error: ", e.getMessage());
	        // Any configuration, syntax or read error yields null, so callers must check the
	        // result before using the Document.
	        return null;
	    } catch (SAXException e) {
	        Log.e("Error: ", e.getMessage());
	        return null;
	    } catch (IOException e) {
	            Log.e("Error: ", e.getMessage());
	            return null;
	    }
	    return doc;
	}
}
