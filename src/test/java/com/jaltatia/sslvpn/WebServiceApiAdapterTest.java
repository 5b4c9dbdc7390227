/*
 * Checks that WebServiceApiAdapter.invokeAction returns null when the action or the host is null,
 * and throws "No parameter specified" for a URI holding the <?> marker when no value is supplied
 * for it.
 */
package com.jaltatia.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WebServiceApiAdapterTest {

	@Test
	public void refusesIncompleteActions() throws Exception {
		WebServiceApiAdapter ws = new WebServiceApiAdapter("Administrator", "Administrator");
		assertNull(ws.invokeAction(null, "127.0.0.1"));
		assertNull(ws.invokeAction("GET<TO>https://<HOST>:8443/ws/inventory.xml", null));
		try {
			ws.invokeAction("GET<TO>https://<HOST>:8443/ws/filesys?file=<?>", "127.0.0.1");
			fail("a URI with a parameter needs one");
		} catch (Exception ex) {
			assertEquals("No parameter specified", ex.getMessage());
		}
	}
}
