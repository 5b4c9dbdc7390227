/*
 * Evaluates an XPath expression against an XML web service response string and returns the matched
 * text. The response is turned into a DOM by getParserDocument, which parses its UTF-8 bytes with
 * comments dropped and any external entity replaced by empty input. Any parsing or evaluation
 * failure is printed and gives null.
 */
package com.jaltatia.sslvpn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebServiceResponseParser {
	
	/**
	 * These expressions are meant as the xPath argument; the status one reads the status attribute
	 * of any response element.
	 */
	public static final String WS_STATUS_XPATH = "//response/@status";
	public static final String WS_ERR_CODE_XPATH = "//error/error_code/text()";
	public static final String WS_ERR_DESC_XPATH = "//error/error_desc/text()";
	
	public String parseWebServiceResponseStatus(String webServiceResponse, String xPath){
		String parsedStatus = null;
		try {
			// Evaluating against the document returns the string value of the first match, or an
			// empty string when nothing matches.
			parsedStatus = XPathFactory.newInstance().newXPath().compile(xPath)
				    .evaluate(getParserDocument(webServiceResponse));
		} catch (Exception ex){
			System.out.println("Error in parsing XML " + xPath + 
					" from web service response xml " + webServiceResponse + " . Cause: " + ex.getMessage());
		}		
		return parsedStatus;
	}
	
	private Document getParserDocument(String webServiceResponse) throws Exception {
	     Document doc = null ;
	     try{
	    	 ByteArrayInputStream input = new ByteArrayInputStream(webServiceResponse.getBytes("UTF-8"));
	    	 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	 dbf.setIgnoringComments(true);
	    	 DocumentBuilder builder = dbf.newDocumentBuilder();
	         		   
      //	  disable external DTD
           
	         builder.setEntityResolver(new EntityResolver() {
	                @Override
	                public InputSource resolveEntity(String publicId, String systemId)
	                     throws SAXException, IOException {
	                  // Supplying an empty source instead of null keeps the parser from fetching
	                  // any external DTD or entity named in the response.
	                  return  new InputSource(new StringReader(""));
	                }
	         });
	         doc= builder.parse(input);
	     }catch (Exception e) {
	    	 System.out.println("Error in getDocument : "  + e.toString());
	    	 // Rethrown so the caller's catch turns it into a null result.
	    	 throw e;
         }
         return doc;
	 }

}
