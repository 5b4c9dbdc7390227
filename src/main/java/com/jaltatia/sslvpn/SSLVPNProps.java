/*
 * Loads a key=value text file into memory and records the distinct service prefixes of dotted keys
 * in first-seen order. Callers then query the loaded data through getValue, serviceExists and
 * numServices.
 */
package com.jaltatia.sslvpn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SSLVPNProps{

	HashMap<String,String> data = new HashMap<String,String>();
	ArrayList<String> services = new ArrayList<String>();
	
	public int load(String fileName) throws sslvpnException
	{
		try
		{
			BufferedReader fileReader = new BufferedReader(new FileReader(fileName));
			
	        String line = fileReader.readLine();

	        while (line != null)
	        {
	    		// Only lines starting with '#' in the first column count as comments, and lines
	    		// without '=' are skipped silently.
	    		if (line.startsWith("#"))
	    		{	    			
	    			// ignore this line, it is a comment 
	    			line = fileReader.readLine();
	    			continue;	    			
	    		}
	    		int posEq = line.indexOf('=');

	    		if (posEq != -1)
	    		{
	    			String key = line.substring(0, posEq).trim();
	    			
	    			int posDot = key.indexOf('.');
			
	    			// The part before the first dot is trimmed, recorded as a service and used to
	    			// rebuild the key. So "vpn1 .host = x" is stored under "vpn1.host" with
	    			// service "vpn1".
	    			if(posDot != -1)
	    			{
	    				String service = key.substring(0, posDot).trim();
	    				
	    				if(!services.contains(service))
	    					services.add(service);
	    				
	    				key = service + key.substring(posDot);
	    			}
	    			
	    			String value = line.substring(posEq + 1).trim();

		            // An empty value is stored as null, so getValue returns null both for a
		            // missing key and for "key=".
		            if (value.isEmpty()) {
		                value = null;
		            }
		    		
	    			// A repeated key overwrites the earlier value, while the services list never
	    			// holds a duplicate.
	    			data.put(key, value);
	    		}
	    		
	            line = fileReader.readLine();
	        }

			fileReader.close();
		}
		catch (Exception ex)
		{
			// Any failure, while opening or while reading, is reported with the
			// UNABLE_TO_OPEN_PROP_FILE code and the original message.
			throw new sslvpnException(SSLVPN_RESULT.UNABLE_TO_OPEN_PROP_FILE,ex.getMessage());
		}
		
		return SSLVPN_RESULT.SUCCESS;
	}
	
	public String getValue(String key)
	{
		return data.get(key);
	}

	public boolean serviceExists(String service)
	{
		if (service == null)
			return false;
		
		return services.contains(service);
	}
	
	public int numServices()
	{
		return services.size();
	}
}
