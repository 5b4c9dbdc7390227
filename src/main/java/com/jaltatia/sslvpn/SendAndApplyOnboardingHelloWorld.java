/*
 * Command-line entry point that checks for four arguments and calls
 * sslvpnOnboardingExpress.SendOnBoardingFile. Only when that returns true does it call
 * ApplyOnboarding with the same arguments, and it then prints the shared StringBuilder.
 */
package com.jaltatia.sslvpn;

public class SendAndApplyOnboardingHelloWorld {

	public static void main(String[] args) {
		
		
        if (args.length != 4) {
        	System.out.println("Error: Incorrect number of parameters (" + args.length + ") expected (4)\r\n");  
        	System.out.println("Usage:  <ip office address> <username> <password> <onboarding file path>\r\n");
        	System.out.println("       <ip office>:       IP address or FQDN\r\n");
        	System.out.println("       <username>:        Administrator service user\r\n");
        	System.out.println("       <password>:        Administrator service user password\r\n");
        	System.out.println("       <onboarding file>: Destination inventory xml file path\r\n");
            return;
        }
        StringBuilder sb = new StringBuilder();        
        if(sslvpnOnboardingExpress.SendOnBoardingFile(args[0], args[1], args[2], args[3], null, sb))
        {
        	// Both calls receive the same builder, and the apply result is not acted on, so the
        	// printed text is the only outcome shown.
        	if(!sslvpnOnboardingExpress.ApplyOnboarding(args[0], args[1], args[2], args[3], null, sb))
        	{
        		
        	}
        	
        }        
        System.out.println(sb);		
	}

}
