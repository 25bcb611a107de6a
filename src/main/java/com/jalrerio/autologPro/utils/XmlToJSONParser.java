package com.jalrerio.autologPro.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns a server reply into JSON: each requested field found as an element anywhere in the reply
 * becomes name -> text. The reply may hold several top-level elements. Keys added by the parser:
 * "nodata" when none of the fields is present, "error" and "nodata" when the reply is not XML.
 */
public class XmlToJSONParser {

    private final String xml;
    private String[] xmlFields = new String[0];
    private final JSONObject result = new JSONObject();

    public XmlToJSONParser(String xml) {
        // A null reply becomes "", which wraps to "<reply></reply>". That parses, so it yields
        // only "nodata" and never "error".
        this.xml = xml == null ? "" : xml;
    }

    public void setXmlFields(String[] xmlFields) {
        // No copy is taken. Set the fields before parse(); with none set, the result is just
        // "nodata".
        this.xmlFields = xmlFields;
    }

    public void parse() throws JSONException {
        Document doc;
        try {
            // An XML declaration is only allowed at the very start of a document, so it is
            // stripped before the body is wrapped. The <reply> root lets several top-level
            // elements parse as one document.
            String body = xml.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<reply>" + body + "</reply>")));
        } catch (Exception e) {
            // not XML (an error page, a cut-off reply): no field can be trusted
            result.put("error", "The reply could not be read");
            result.put("nodata", true);
            return;
        }
        boolean found = false;
        for (String field : xmlFields) {
            NodeList nodes = doc.getElementsByTagName(field);
            if (nodes.getLength() > 0) {
                // Only the first element with that name counts. Its text includes the text of any
                // child elements, trimmed.
                result.put(field, nodes.item(0).getTextContent().trim());
                found = true;
            }
        }
        if (!found)
            result.put("nodata", true);
    }

    public JSONObject getResult() {
        return result;
    }
}
