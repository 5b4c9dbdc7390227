/*
 * Runs parseWebServiceResponseStatus with the parser's three XPath constants on a sample failure
 * response, reading back the status, the error code and the description as strings.
 */
package com.jaltatia.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WebServiceResponseParserTest {

	private final WebServiceResponseParser parser = new WebServiceResponseParser();

	@Test
	public void readsStatusAndError() {
		String failed = "<response status=\"0\"><error><error_code>2</error_code><error_desc>not found</error_desc></error></response>";
		assertEquals("0", parser.parseWebServiceResponseStatus(failed, WebServiceResponseParser.WS_STATUS_XPATH));
		assertEquals("2", parser.parseWebServiceResponseStatus(failed, WebServiceResponseParser.WS_ERR_CODE_XPATH));
		assertEquals("not found", parser.parseWebServiceResponseStatus(failed, WebServiceResponseParser.WS_ERR_DESC_XPATH));
		// A success response has no error element, so the error-code XPath yields an empty string,
		// not null.
		assertEquals("", parser.parseWebServiceResponseStatus("<response status=\"1\"/>", WebServiceResponseParser.WS_ERR_CODE_XPATH));
	}

	@Test
	public void failuresGiveNull() {
		// Malformed XML, null input and an XPath that does not compile all give null, so a caller
		// has to check for null before comparing.
		assertNull(parser.parseWebServiceResponseStatus("<response", WebServiceResponseParser.WS_STATUS_XPATH));
		assertNull(parser.parseWebServiceResponseStatus(null, WebServiceResponseParser.WS_STATUS_XPATH));
		assertNull(parser.parseWebServiceResponseStatus("<response/>", "//["));
	}
}
