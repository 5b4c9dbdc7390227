/*
 * Runs a console tool that configures a remote system for SSL VPN access through a fixed chain of
 * steps, each returning true or false. main reads arguments and can load a key=value parameters
 * file. It then prompts for any missing values. If that succeeds, it runs the chain: create
 * directories and file names, write a properties file, download the inventory over the web
 * service, generate the signed onboarding XML from a template and the inventory's public key,
 * upload it, and apply it. The temporary files are then zipped into the results directory under an
 * ONBOARDED or FAILED name and deleted. Instance fields carry the settings and paths between
 * steps, and the log path stays empty until SetupFileNamesAndDirs sets it, so the chain's order
 * matters.
 */
package com.jaltatia.sslvpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/*******************************************************************************
 * sslvpnOnboardingExpress is a command line utility that automatically 
 * configures an IPOFFICE system for secure access through SSL VPN
 * 
 * Input: IPOFFICE IP Addr, Admin User ID, Admin Password, SoldTo, VPN Account name, VPN Account Password
 * It retrieves the IPOFFICE inventory, builds and signs an onboarding file,
 * sends it to the IPOFFICE and applies it, then zips the resulting files and logs.
 *******************************************************************************/
public class sslvpnOnboardingExpress 
{
	/**
	 * Used for the console reader, the log, the parameters file and the properties file.
	 */
	private static final String CHARSET="UTF-8";
	/**
	 * The three def_ values are offered as bracketed defaults in PromptData, and only when the
	 * matching field is still empty after loading parameters.
	 */
	private String def_host = "192.168.42.1";	//Usually IPOffice's IP address
	private String def_admin_account = "Administrator";
	private String def_admin_password = "Administrator";
	private String host = "";
	private String admin_account = "";
	private String admin_password = "";
	/**
	 * Becomes the start of every output file name and the default VPN account; when it is entered
	 * at the prompt it must be 1 to 10 digits.
	 */
	private String soldto_num = ""; //SoldTo number
	private String vpn_name = "";
	private String vpn_account = "";
	private String vpn_password = "";
	/**
	 * When empty, the properties file has no ServerAddress line and generateSSLVPN receives true
	 * for its last argument.
	 */
	private String vpn_server = "";
	private String default_template_file = "";
	private String inventory_file = "";
	private String properties_file = "";
	private String onboarding_file = "";
	/**
	 * Empty until SetupFileNamesAndDirs; LogMsg ignores an empty path, so anything logged earlier
	 * goes nowhere.
	 */
	private String log_file = "";
	/**
	 * Has the form soldto_n_, for example 1234_3_, and is shared by the temporary files and the
	 * final zip.
	 */
	private String file_prefix = "";
	private String zip_file = "";
	private String temporary_directory = "";
	private String results_directory = "";
	/**
	 * Console reader shared by every prompt; main creates it before any prompting.
	 */
	private BufferedReader in = null;
	
	/***************************************************
	 * Constructor -sslvpnOnboardingExpress
	 **************************************************/
	private sslvpnOnboardingExpress()
	{
	}//end of sslvpnOnboardingExpress
	
	
	/***********************************************
	 * Initialize variables
	 ***********************************************/
	private void init()
	{
		// Resets the settings before a parameters file is read; only vpn_name and the template
		// name get non-empty defaults, and the parameters file may override both.
		this.host = "";
		this.admin_account = "";
		this.admin_password = "";
		this.soldto_num = "";
		this.vpn_name = "BP_SUPPORT";
		this.vpn_account = "";
		this.vpn_password = "";
		this.vpn_server = "";
		this.inventory_file = "";
		this.properties_file = "";
		this.onboarding_file = "";
		this.log_file = "";
		this.zip_file = "";
		this.default_template_file = "sslvpn_template.xml";
	}//end of init

	
	/***********************************************
	 * LogMsg: output msg to log file.....
	 * @param msg
	 * @param log_file
	 ***********************************************/
	private static void LogMsg(String msg, String log_file)
	{
	    // Reopens the log for each message, so nothing stays open between calls, and write or
	    // close errors are printed rather than thrown.
	    PrintWriter out = null;
	    File file = null;
	    
	    if(log_file == null)
	    {
	    	return;
	    }
	    
	    try
	    {
	       // An empty path means the log is not set up yet, so the message is dropped.
	       if (!(log_file.isEmpty()))
	       {
		    file = new File(log_file);
		    // Opening with append set to true lets each call add one CRLF-terminated line after
		    // the earlier ones.
		    out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), CHARSET));
		    out.write(msg);
		    out.write("\r\n");
		    out.flush();
	       }
	    }
	    catch(Exception ee)
	    {
	    	System.out.println("Error in writing in LogMsg: " + ee.getMessage());
	    }
	    finally
		{
	        try
	        {
	           if(out != null)
	           {
		         out.close();
		       }
		    }
	        catch(Exception x)
	        {
	    	    System.out.println("Error in closing in LogMsg: " + x.getMessage());
	        }
		}//end of finally

	}//end of LogMsg
	
	
	/***********************************************
     * PrintMsg: prints msg
     ************************************************/
    private static void PrintMsg(String msg, StringBuilder web_return_data, String log_file)
    {	
	   // The message goes to the caller's buffer when one is given, otherwise to the console,
	   // never both; it is appended to the buffer with no separator.
	   if(web_return_data != null)
       {
	       web_return_data.append(msg);
       }
	   else
	   {
	       System.out.println(msg);
	   }
	   // The log copy is written in either case; LogMsg itself skips an empty path.
	   if(log_file != null)
		   {
	            LogMsg(msg, log_file);
		   }
    }//end of PrintMsg
	
	
    /**********************************************
     * Get a random String
     * @param count
     * @return
     * @throws Exception
     **********************************************/
	private static String GetRandomString(int count) throws Exception
	{
		// Each of the count characters is drawn independently from this alphabet with
		// SecureRandom; a count of zero or less returns an empty string.
		String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJLMNOPQRSTUVWXYZ1234567890";
		StringBuilder sb = new StringBuilder();
		char s;
		Random r = new SecureRandom();
		
		while(count > 0)
		{
			s = str.charAt(r.nextInt(str.length()));
			sb.append(s);
			count--;
		}
		return sb.toString();
	}//end of GetRandomString

	
	private static String GenRandomPassword()
	{
		// password length is picked from this list, 8 if the index is out of range
		final int[] lengths = {12, 13, 14, 15, 16};
		int i;
		
		try
		{
			// nextInt(5) yields 0 to 4, which indexes the table; for example, index 2 gives a
			// 14-character password.
			i = new Random().nextInt(lengths.length);
			
			if(i >= 0 && i < lengths.length )
			{
			    i = lengths[i];
			}
			else
			{
				i = 8;
			}
			
			return GetRandomString(i);
		}
		catch(Exception ee)
		{
			System.out.println("ERROR: Exception generating random password.");
			// Any exception from the generator gives this fixed value instead of a random one.
			return "Administrator";
		}
	}//end of GenRandomPassword
	
			
	/**********************************************************
	 * Load Default parameters file
	 * @return
	 **********************************************************/
	private boolean LoadParametersFile(String filename)
	{
		// Reads the file line by line and fills matching fields. Keys are trimmed and compared
		// case-insensitively, unknown keys are ignored, and a key that appears twice keeps its
		// last non-empty value. When main calls this method, log_file is still empty, so its
		// LogMsg calls write nothing.
		BufferedReader ddin = null;	
	    String s;
		String key;
		int pos;
		String val;
		
		//Open Parameters file
		LogMsg("Loading parameters file = " + filename, log_file);
		
		if(new File(filename).exists() == false)
		{
			PrintMsg("Error in LoadParametersFile: cannot find: " + filename, null, log_file);
			return(false);
		}
		
		try
		{
			ddin = new BufferedReader(new InputStreamReader(new FileInputStream(filename), CHARSET));
		    s = ddin.readLine();
		    while(s != null)
			{
	 			// Only a # in the first column marks a comment; an indented # line is parsed like
	 			// any other.
	 			if(! s.startsWith("#"))
	 			{
	 				// Splits on the first = only; for example, the line ADMIN_PASSWORD = a=b gives
	 				// the key ADMIN_PASSWORD and the value a=b.
	 				pos = s.indexOf('=');
	 				if(pos != -1)
	 				{
	 					key = s.substring(0, pos).trim();
	 					val = s.substring(pos+1).trim();
	 					// An empty value leaves the field as it was, so init defaults or earlier
	 					// lines survive.
	 					if(!val.isEmpty())
	 					{
	 						if("IP_OFFICE".equalsIgnoreCase(key))
	 						{
	 			    		    this.host = val;
	 			    		}
	 			    		else if("ADMIN_ACCOUNT".equalsIgnoreCase(key))
							{
	 			    			this.admin_account = val;
							}
						    else if("ADMIN_PASSWORD".equalsIgnoreCase(key))
						    {
							    this.admin_password = val;
						    }
						    else if("REF_NUM".equalsIgnoreCase(key))
							{
							    this.soldto_num = val;
						    }
						    else if("VPN_NAME".equalsIgnoreCase(key))
							{
								this.vpn_name = val;
							}
						    else if("VPN_ACCOUNT".equalsIgnoreCase(key))
						    {
							    this.vpn_account = val;
							}
						    else if("VPN_PASSWORD".equalsIgnoreCase(key))
							{
						        this.vpn_password = val;
						    }
						    else if("VPN_SERVER".equalsIgnoreCase(key))
							{
						        this.vpn_server = val;
						    }
						    else if("TEMPLATE_FILE".equalsIgnoreCase(key))
							{
								this.default_template_file = val;
							}
			    		}
	 				}
	 			}
	 		    s = ddin.readLine();
		    }
		    LogMsg("LoadParametersFile:" + filename, log_file);
		    // Passwords are masked in the log, and the other values are concatenated without
		    // separators.
		    LogMsg("LoadParametersFile:ip_office =" + this.host + "admin_account=" + this.admin_account + "admin_password=****", log_file);
		    LogMsg("LoadParametersFile:soldto =" + this.soldto_num + "vpn_account=" + this.vpn_account + "vpn_password=****", log_file);
		    return(true);
	 	}
		catch(RuntimeException re)
		{
			// Runtime exceptions propagate to the caller; only checked exceptions become a false
			// result.
			throw re;
		}
		catch(Exception ee)
		{
			PrintMsg("Error in reading in LoadParametersFile:" + ee.getMessage(), null, log_file);
			return(false);
		}
	 	finally
	 	{
          try
          {
              if (ddin != null)
              {
	        	  ddin.close();
              }
	      }
          catch(IOException x)
	      {
       	      PrintMsg("Error in closing file in LoadParametersFile:" + x.getMessage(), null, log_file);
	      }
  		}//end of finally
	 	
	}//end of LoadParametersFile
	
	
	/************************************************
	 * PromptReferenceNumber
	 * prompts for reference number, but it will limit numbers only
	 ************************************************/
	private boolean PromptReferenceNum() throws IOException
	{
		// Allows up to three attempts. Pressing Enter keeps the current value, and that value is
		// checked again, so an invalid value from the parameters file uses up an attempt each time
		// it is kept. For example, 12a fails the digit test and 12345678901 fails the length test.
		int pass = 3;
		boolean gotrefnum = false;
		while(pass > 0 && gotrefnum == false)
		{
			if(soldto_num.isEmpty() == true)
			{
				System.out.print("Enter Reference number: ");
			}
			else
			{
				System.out.print("Enter Reference number [" + soldto_num + "]: ");
			}
			
			// At end of input readLine returns null, the current value is kept, and the attempts
			// run out if that value is invalid.
			String s = in.readLine();
			if(s != null && s.isEmpty() == false)
			{
				soldto_num = s;
			}
			
			if(soldto_num.isEmpty() == true)
			{
				System.out.println("Error in Prompt Data: Reference number is required!");
			}
			else if(soldto_num.length() > 10)
			{
				System.out.println("Error: reference number cannot exceed 10 digits.");
			}
			else
			{
				gotrefnum = true;
				// The loop stops at the first character that is not a digit.
				for(int i=0; i<soldto_num.length() && gotrefnum == true; i++)
				{
					if(!Character.isDigit(soldto_num.charAt(i)))
					{
						System.out.println("Error: numeric Reference number expected!");
						gotrefnum = false;
					}
				}//end of FOR
			}
			if(gotrefnum == false)
			{
				pass--;
			}
		}//end of WHILE
		return(gotrefnum);
	}//end of PromptReferenceNum
	
	
	/************************************************
	 *  PromptData
	 * @return
	 ************************************************/
	private boolean PromptData()
	{
		String s;
		
		try
		{
			// When all six values are already set, for example from the parameters file, nothing
			// is prompted, so the run can be unattended; vpn_server and vpn_name are not part of
			// this check.
			if(this.host.isEmpty() == false && this.admin_account.isEmpty() == false && this.admin_password.isEmpty() == false && this.soldto_num.isEmpty() == false && this.vpn_account.isEmpty() == false && this.vpn_password.isEmpty() == false)
			{
				/*******************************
				 * do nothing
				 *******************************/
			}
			else
			{
			    if(this.host.isEmpty() == true)
			    {
		    	    // Only an empty field takes the default, so a loaded value becomes the
		    	    // bracketed default instead.
		    	    this.host = def_host;
			    }
			
		        System.out.print("Enter IP Office IP address [" + this.host + "]: ");
		        s = in.readLine();
		        if(s != null && s.isEmpty() == false)
		        {
		    	    this.host = s;
				}
			
			    if(this.admin_account.isEmpty() == true)
			    {
		    	    this.admin_account = def_admin_account;
			    }
		        System.out.print("Enter Admin Account [" + this.admin_account + "]: ");
			    s = in.readLine();
			    if(s != null && s.isEmpty() == false)
			    {
		    	    this.admin_account = s;
			    }
			
			    if(this.admin_password.isEmpty() == true)
		    	{
			        this.admin_password = def_admin_password;
		    	}
		
		        System.out.print("Enter Admin Password [" + this.admin_password + "]: ");
			    s = in.readLine();
			    if(s != null && s.isEmpty() == false)
		    	{
		            this.admin_password = s;
		    	}
			
			    // The reference number is validated before it is used as the default VPN account.
			    if(PromptReferenceNum() == false)			
			    {
		    	    return(false);
			    }
			
			    /***********************************************
			     * If the vpn account is empty, then use the sold to num
			     * as the vpn account.
			     ***********************************************/
			    if(this.vpn_account.isEmpty() == true)
			    {
			    	this.vpn_account = this.soldto_num;
			    }
			
		        System.out.print("Enter VPN Account [" + this.vpn_account + "]: ");
		    
		        s = in.readLine();
		        if(s != null && s.isEmpty() == false)
		        {
		    	  this.vpn_account = s;
		        }
		    
		        if(this.vpn_password.isEmpty() == true)
		        {
		    	  // A random password is made only when none was configured, and it is shown so
		    	  // the user can accept it by pressing Enter.
		    	  this.vpn_password = GenRandomPassword();
				}
		        System.out.print("Please enter VPN Password [" + this.vpn_password + "]: ");
		    
		        s = in.readLine();
		        if(s != null && s.isEmpty() == false)
		        {
		    	    this.vpn_password = s;
				}
		    }
			return(true);
		}
		catch(Exception ee)
		{
			// A console read failure ends prompting with false, and main then skips the whole
			// chain.
			System.out.println("Error in Prompt Data:" + ee.getMessage());
			return(false);
		}
	}//end of PromptData
	
	
	/******************************************
	 * ConfirmExit
	 * @return
	 ******************************************/
	private boolean ConfirmToExit()
	{
		// Returns true in every case, including a failed read, so main exits either way.
		try
		{
		    System.out.print("Press ENTER to continue");
		    in.readLine();
		    return(true);
		}
		catch(Exception ee)
		{
			return(true);
		}
	}//end of ConfirmToExit
	
	
	/*************************************************
	 * Get FilePrefix
	 * @return
	 *************************************************/
	private String GetFilePrefix()
	{
		// Starts at 1 and adds one for each file in the results directory whose name begins with
		// soldto_. For example, with soldto 1234 and the files 1234_1_ONBOARDED.zip and
		// 1234_2_FAILED.zip present, it returns 1234_3_. If the directory cannot be listed,
		// listFiles gives null and the count stays 1.
		int count = 1;
		File folder = new File(results_directory);
		File[] listOfFiles = folder.listFiles();
		
		if(listOfFiles != null)
		{
		    for(File file: listOfFiles)
		    {
			    if(file.isFile() && file.getName().startsWith(soldto_num + "_"))
			    {
			    	count++;
			    }
		    }
		}
		// Needs soldto_num to be set already, so it only gives a meaningful prefix after
		// PromptData.
		return(soldto_num + "_" + Integer.toString(count) + "_");
	}//end of GetFilePrefix
	
	
	/***********************************************
	 * make_dir(String pathname):  create a dir
	 * @param pathname
	 * @return
	 ***********************************************/
	private boolean make_dir(String pathname)
	{
		File f = new File(pathname);
		
		try
		{
			// Treats an existing path as success; mkdir creates only the last path element, so the
			// parent must already exist.
			if(f.exists() || f.mkdir())
			{
				return(true);
			}
			else
			{
				PrintMsg("Failed to create directory: " + pathname, null, log_file);
				return(false);
			}
		}
		catch(Exception e)
		{
			PrintMsg("make_dir: failed to create directory:" + pathname, null, log_file);
            return(false);
		}
	}//end of make_dir
		

	/***************************************************************
	 * create files with directory
	 * @return
	 ***************************************************************/
	private boolean SetupFileNamesAndDirs()
	{
		// Both directories sit under the current working directory.
		temporary_directory = System.getProperty("user.dir") + System.getProperty("file.separator") + "sslvpn_TEMP";
		results_directory = System.getProperty("user.dir") + System.getProperty("file.separator") + "sslvpn_OUTPUT";
		
		if(make_dir(temporary_directory) == false)
		{
			return(false);
		}
		
		if(make_dir(results_directory) == false)
		{
			return(false);
		}
		// Computed only after the results directory exists, so earlier runs' zips are counted.
		file_prefix = GetFilePrefix();
		inventory_file = temporary_directory + System.getProperty("file.separator") + file_prefix + "inventory.xml";
		properties_file = temporary_directory + System.getProperty("file.separator") + file_prefix + "sslvpn.properties";
		onboarding_file = temporary_directory + System.getProperty("file.separator") + file_prefix + "sslvpn_onboarding.xml";
		// From here on LogMsg and PrintMsg also write to this file.
		log_file = temporary_directory + System.getProperty("file.separator") + file_prefix + "logs.txt";
		return(true);
	}//end of SetupFileNamesAndDirs
	
	
	/***************************************************************
	 * delete files...
	 * @param filepath
	 ***************************************************************/
	private void DeleteTempFile(String filepath)
	{
		try
		{
		    File file = new File(filepath);
		    // A missing or read-only file is skipped without any message.
		    if(file.exists() && file.canWrite())
		    {
			    if(!file.delete())
			    {
					PrintMsg("Failed to delete temp file: " + filepath, null, log_file);
			    }
		    }
		}
		catch(Exception e)
		{
			PrintMsg("Error in DeleteTempFile: " + e.getMessage(), null, log_file);
		}
	}//end of DeleteTempFile
	
	
	/**
	 * Called after zipping, so the temporary copies go away but their contents remain in the zip;
	 * the directories themselves are kept.
	 */
	private void DeleteTempFiles()
	{
		DeleteTempFile(inventory_file);
		DeleteTempFile(properties_file);
		DeleteTempFile(onboarding_file);
		DeleteTempFile(log_file);
	}//end of DeleteTempFiles

	
	/*****************************************************************
	 * Build Properties file
	 * @return
	 ***************************************************************/
    private boolean BuildPropertiesFile()
    {
	    PrintWriter out = null;
	    File file = null;
	
	    try
	    {	
		    // Empty when SetupFileNamesAndDirs has not run.
		    if(properties_file.isEmpty())
		    {
		    	PrintMsg("Error in Build Properties File: filename is not set!", null, log_file);
		    	return(false);
		    }
		
		    file = new File(properties_file);
		    if(file.exists())
		    {
		    	if(!file.canWrite())
		    	{
					PrintMsg("Error in Build Properties File: " + properties_file + " is write protected.", null, log_file);
					return(false);
				}
		    	else if(!file.delete())
		        {
		    		PrintMsg("Failed to delete old properties file: " + properties_file, null, log_file);
		    		return(false);
		        } 
		    }

		    // Writes CRLF-terminated key=value lines, for example soldto=1234 and
		    // VPN_Service.AccountName=1234; this file is later handed to generateSSLVPN together
		    // with the template.
		    out = new PrintWriter(properties_file, CHARSET);
		    out.write("#sslvpn.properties for " + this.host      + "\r\n");
		    out.write("#" + "\r\n");
		    out.write("soldto=" + this.soldto_num +"\r\n");
		    out.write("# " + "\r\n");
		
            // The server line is written only when a server is configured, which matches the flag
            // SignOnboardingFile passes.
            if(this.vpn_server.isEmpty() == false)
            {
            	out.write("VPN_Service.ServerAddress=" + this.vpn_server +"\r\n");
		    }
            out.write("VPN_Service.Name=" + this.vpn_name +"\r\n");
		    out.write("VPN_Service.AccountName=" + this.vpn_account + "\r\n");
		    out.write("VPN_Service.Password=" + this.vpn_password + "\r\n");
		
		    PrintMsg("Successfully built SSLVPN properties file", null, log_file);
		    return(true);
	    }
	    catch(Exception e)
	    {
	    	PrintMsg("Error in writing in Build Properties File: " + e.getMessage(), null, log_file);
	    	return(false);
	    }
    	finally
    	{
          try
          {
              if (out != null)
              {
        	  	out.close();
              }
          }
          catch(Exception x)
          {
	       PrintMsg("Error in closing in Build Properties File: " + x.getMessage(), null, log_file);
          }
    	}//end of finally

    }//end of BuildPropertiesFile
    	
	
	/*************************************************************
	 * Get inventory config
	 * @param ip_office
	 * @param admin_account
	 * @param admin_password
	 * @param inventory_file
	 * @param log_file
	 * @param web_return_data
	 * @return
	 *************************************************************/
    public static boolean GetInventory(String ip_office, String admin_account, String admin_password, String inventory_file, String log_file, StringBuilder web_return_data)
    {
		// Static, with every input passed in, so it can also be called without an instance; when
		// web_return_data is null, messages go to the console. An old inventory file is deleted
		// first, so the later check on existence and size reflects only this download.
		WebServiceApiAdapter ws;
		File infile;
		  
		try
		{
		    ws = new WebServiceApiAdapter(admin_account, admin_password);
		    LogMsg("Getting Inventory; ip_office=" + ip_office + "; ID=" + admin_account + "; PW=****", log_file);
		    infile = new File(inventory_file);
		    if(infile.exists())
			{
				if(infile.canWrite() == false)
				{
					PrintMsg("Error in Get Inventory: " + inventory_file + " is write protected.", web_return_data, log_file);
					return(false);
				}
				
				if(!infile.delete())
		        {
		    	   PrintMsg("Failed to delete old inventory file: " + inventory_file, web_return_data, log_file);
		    	   return(false);
		        }		        
			}
  		  	
		    // The host is passed separately from the request string, and the response is written
		    // to infile.
		    ws.invokeAction("GET<TO>https://<HOST>:8443/ws/inventory.xml", ip_office, infile);
  		  
		   File back = new File(inventory_file);
		   // Success is judged only by the downloaded file: it must exist and be longer than zero
		   // bytes, and the call's return value is not used.
		   if(back.exists() == true && back.length() > 0)
		   {
		       PrintMsg("Successfully retrieved inventory file: " + inventory_file, web_return_data, log_file);
		       return(true);
		    }
		    else
		    {
			    PrintMsg("Failed to get inventory.", web_return_data, log_file);
			    return(false);
		    }
		}
  	    catch(Exception ee)
  	    {
        	PrintMsg("Error in GetInventory: " + ee.getMessage(), web_return_data, log_file);
        	return(false);
        }
    }//end of GetInventory


    private boolean GetInventoryInternal()
    {
    	// Runs the static method with the instance's settings and a null buffer, so messages go to
    	// the console.
    	return(GetInventory(host, admin_account, admin_password, inventory_file, log_file, null));
    }
    
    
    /***************************************
     * SignOnboardingFile
     ***************************************/
	private boolean SignOnboardingFile()
	{		
		String template = "";
		PublicKey key = null;
		
		try
		{
		    // The template is looked up as templates/<default_template_file> under the working
		    // directory.
		    template = System.getProperty("user.dir") + System.getProperty("file.separator") + "templates" + System.getProperty("file.separator") + this.default_template_file;
		    
		    LogMsg("Signing file;" + " template = " + template, log_file);
		    if(new File(template).exists() == false)
		    {
			    PrintMsg("Error template missing! Could not find: " + template, null, log_file);
			    return(false);
		    }
			
		    // The public key comes from the downloaded inventory, so GetInventory must have
		    // succeeded first.
		    key = sslvpnOnboarding.initPubKey(inventory_file, null);
		
		    if(key != null)
		    {	
			    // Writes onboarding_file from the template and the properties file, so
			    // BuildPropertiesFile must have run; the last argument is true when no VPN server
			    // was configured.
			    sslvpnOnboarding.generateSSLVPN(key, template, onboarding_file, properties_file, (this.vpn_server.isEmpty()));		    
                PrintMsg("Successfully signed onboarding file.", null, log_file);
                return(true);
		    }
		    else
		    {
		    	PrintMsg("Error in Sign OnBoarding File: cannot initialize public key", null, log_file);
		    	return(false);
		    }
		}
		catch(sslvpnException le)
		{
			// Library exceptions get the same handling as any other exception; both return false
			// after a message.
			PrintMsg("Error in Sign OnBoarding File: " + le.getMessage(), null, log_file);
			return(false);
		}
		catch(Exception ee)
		{
			PrintMsg("Error in Sign OnBoarding File: " + ee.getMessage(), null, log_file);
			return(false);
		}
	}//end of SignOnboardingFile
	
	
	/******************************************************
	 * Send OnBoardingFile
	 * @param ip_office
	 * @param admin_account
	 * @param admin_password
	 * @param onboarding_file
	 * @param log_file
	 * @param web_return_data
	 * @return
	 *******************************************************/
    public static boolean SendOnBoardingFile(String ip_office, String admin_account, String admin_password, String onboarding_file, String log_file, StringBuilder web_return_data)
	{
		// Uploads the onboarding file under its base name and reads the status from the XML
		// response. Only a status of exactly "1" counts as success; a null response, a status that
		// cannot be parsed, or any other status returns false. The raw response is logged for
		// later checks.
		String filename = "";
        WebServiceApiAdapter ws;
        WebServiceResponseParser wsrp;
        File file;
        String xmlResponse ="";
        String rspstatus = "";
          
        try
        {
		    File back = new File(onboarding_file);
		    filename = back.getName();
          
		    ws = new WebServiceApiAdapter(admin_account, admin_password);
		    wsrp = new WebServiceResponseParser();
		  	
		    file = new File(onboarding_file);
		  	
		    xmlResponse = ws.invokeAction("POST<TO>https://<HOST>:8443/ws/filesys?type=file&file=" + filename, ip_office, file);
		    if(xmlResponse == null)
		    {
			    PrintMsg("Failed to send onboarding file to IP Office " + ip_office + ", response is null", web_return_data, log_file);
			    return(false);
		    }
		    else
		    {
		  	    LogMsg("Pushing Onboarding File;" + " Response = \r\n" + xmlResponse, log_file);
		        rspstatus = wsrp.parseWebServiceResponseStatus(xmlResponse, WebServiceResponseParser.WS_STATUS_XPATH);
		        if(rspstatus == null)
		        {
		        	PrintMsg("Failed to send onboarding file, cannot parse response code.", web_return_data, log_file);
		     	    return(false);
		        }
		        else if(rspstatus.equals("1"))
		        {
			        PrintMsg("Successfully sent onboarding file to IP Office " + ip_office + ": target filename = " + filename, web_return_data, log_file);
			        return(true);
		        }
		        else
		        {
			        PrintMsg("Failed to send onboarding file to IP Office " + ip_office + ".", web_return_data, log_file);
			        return(false);
		        }
	        }
        }      
        catch(Exception ee)
        {
        	PrintMsg("Error in SendOnBoardingFile: " + ee.getMessage(), web_return_data, log_file);
        	return(false);
        }
    }//end of SendOnBoardingFile
         
         
    private boolean SendOnBoardingFileInternal()
    {
    	// Uses the instance settings and prints to the console.
    	return(SendOnBoardingFile(host, admin_account, admin_password, onboarding_file, log_file, null));
    }
    
    
    /************************************************
     * ApplyOnboarding
     * @param ip_office
     * @param admin_account
     * @param admin_password
     * @param onboarding_file
     * @param log_file
     * @param web_return_data
     * @return
     ************************************************/
    public static boolean ApplyOnboarding(String ip_office, String admin_account, String admin_password, String onboarding_file, String log_file, StringBuilder web_return_data)
    {	
    	// Asks the remote side to apply a file it already has, referring to it only by base name,
    	// so it must follow a successful SendOnBoardingFile for the same onboarding_file. The
    	// request has no body, and the status is checked the same way, with "1" meaning success.
    	try
        {
		    String filename = "";
    		WebServiceApiAdapter ws;
    		WebServiceResponseParser wsrp;
    		String xmlResponse;
    		String rspstatus;
    	
            File back = new File(onboarding_file);
            filename = back.getName();
            ws = new WebServiceApiAdapter(admin_account, admin_password);
            wsrp =new WebServiceResponseParser();
    	    xmlResponse = ws.invokeAction("POST<TO>https://<HOST>:8443/ws/admin/on_boarding?file=" + filename, ip_office);
    	    if(xmlResponse == null)
    	    {
    		    PrintMsg("Failed to apply onboarding file, response code is null.", web_return_data, log_file);
    		    return(false);
    	    }

    	    LogMsg("Invoked Apply Onboarding; Response = \r\n" + xmlResponse, log_file);
    	    rspstatus = wsrp.parseWebServiceResponseStatus(xmlResponse, WebServiceResponseParser.WS_STATUS_XPATH);
    	    if(rspstatus == null)
    	    {
    		    PrintMsg("Failed to decode onboarding response message.", web_return_data, log_file);
    		    return(false);
    	    }
    	    else if(rspstatus.equals("1"))
    	    {
    	    	PrintMsg("Successfully onboarded.", web_return_data, log_file);
    	    	return(true);
    	    }
    	    else
    	    {
    	        PrintMsg("Failed to apply onboarding xml file.", web_return_data, log_file);
    	        return(false);
    	    }
        }
    	catch(Exception ee)
        {
		    PrintMsg("Error in ApplyOnboarding: " + ee.getMessage(), web_return_data, log_file);
		    return(false);
	    }
    }//end of ApplyOnboarding
      
    
    private boolean ApplyOnboardingInternal()
    {
    	// Last step of the chain; its result decides the ONBOARDED or FAILED zip name.
    	return(ApplyOnboarding(host, admin_account, admin_password, onboarding_file, log_file, null));
    }
   

    /**************************************
     * ZipAFile
     * @param out
     * @param file
     * @throws Exception
     **************************************/
    private void ZipAFile(ZipOutputStream out, File file) throws Exception
    {
    	// Adds one zip entry named by the file's base name only, so directory paths are dropped.
    	// It copies the file in 4092-byte chunks and prints a dot per chunk as progress. For
    	// example, a 10000-byte file reads 4092, 4092 and 1816 bytes and prints three dots. Only
    	// the input stream is closed here; the caller owns the zip stream.
    	FileInputStream in = null;
    	byte[] buf;
    	int buflen;
    	
    	try
    	{
    	    out.putNextEntry(new ZipEntry(file.getName()));
    	  
    	    in = new FileInputStream(file);
    	    buf = new byte[4092];
    	    buflen = 0;
    	    while((buflen= in.read(buf)) != -1)
    	    {
    		    out.write(buf, 0, buflen);
    		    System.out.print('.');
    		    System.out.flush();
    	    }
    	    System.out.println();
    	    out.closeEntry();
    	}
    	catch(ZipException ze)
    	{
    		throw(ze);
    	}
    	catch(Exception e)
    	{
    		throw(e);
    	}
    	finally
    	{
    		try
   		    {
		        if (in != null)
		        {
	        	    in.close();
                }
		    }
            catch(IOException ee)
    		{
    			throw(ee);
    		}
    	}//end of finally
    }//end of ZipAFile
    
    
    /**
     * Builds the zip in the results directory from whichever of the four temporary files exist, in
     * the order log, inventory, properties, onboarding. A run that stopped early still gets a zip,
     * possibly holding only the log. Errors are reported and not thrown, so main still deletes the
     * temporary files afterwards.
     */
    private void ZipOutput()
    {
    	ZipOutputStream out = null;
    	String zippath = results_directory + System.getProperty("file.separator")+ zip_file;

    	// Logged before the log file is added, so this line is included in the zipped log.
    	PrintMsg("Zipping output to: " + zippath, null, log_file);
    	try
    	{
    	    out = new ZipOutputStream(new FileOutputStream(zippath));
    	    out.setLevel(Deflater.DEFAULT_COMPRESSION);
    	    File fl = new File(log_file);
    	    File fi = new File(inventory_file);
    	    File fp = new File(properties_file);
    	    File fo = new File(onboarding_file);
		  	
    	    if(fl.exists())
    	    {
    	    	ZipAFile(out, fl);
    	    }
    	    if(fi.exists())
    	    {
    		    ZipAFile(out, fi);
    	    }
    	    if(fp.exists())
    	    {
    		    ZipAFile(out, fp);
    	    }
    	    if(fo.exists())
    	    {
    		    ZipAFile(out, fo);
    	    }
    		// Closing the stream in finally also writes the zip's central directory; flush alone
    		// does not finish the archive.
    		out.flush();
    	}
    	catch(Exception e)
    	{
    		PrintMsg("Error in ZIP output: " + e.getMessage(), null, log_file);
    	}
    	finally
		{
          try
          {
              if (out != null)
              {
           		  out.close();
              }
		  }
		  catch(Exception x)
		  {
       	      PrintMsg("Error in ZIP file close: " + x.getMessage(), null, log_file);
		  }
   		}//end of finally

    }//end of ZipOutput
    
    
    private static void PrintUsage()
    {
    	// Printed for -help or -?, and for any unknown argument.
    	System.out.println("sslvpnOnboardingExpress - " + Version.versionString);
    	System.out.println("Automatically configures an IPOFFICE system for secure access through SSL VPN.\r\n");
        System.out.println("Usage: sslvpnOnboardingExpress [-f < file>] [-nopause]\r\n");
        System.out.println("       -f < file>: Specifies a TEXT file containing default startup parameters.");
        System.out.println("                  'default_parameters.txt' is an example parameters file.");
        System.out.println("                  This file supports the following parameters:");
        System.out.println("                      IP_OFFICE       =<IP Office fqdn/IP address>");
        System.out.println("                      ADMIN_ACCOUNT   =<Administrator account name>");
        System.out.println("                      ADMIN_PASSWORD  =<Administrator account password>");
        System.out.println("                      REF_NUM          =<Reference Number of the onboarding session.>");
        System.out.println("                      VPN_SERVER       =<Jaltatia VPN Gateway Server Address.>");
        System.out.println("                      VPN_NAME        =<Service Name - used to display info about the VPN service>");
        System.out.println("                      VPN_ACCOUNT     =<AVG (Jaltatia VPN Gateway) Account name>");
        System.out.println("                      VPN_PASSWORD    =<AVG Account password>");
        System.out.println("                  Some or all of the above parameters may be specified in the file.");
        System.out.println("                  Example file contents:");
        System.out.println("                      IP_OFFICE=192.168.137.29");
        System.out.println("                      ADMIN_ACCOUNT=Administrator");
        System.out.println("                      ADMIN_PASSWORD=Administrator");
        System.out.println("                      REF_NUM=100");
        System.out.println("                      VPN_SERVER=example_AVG_name.com");
        System.out.println("                      VPN_Name=BP_Support");
        System.out.println("                      VPN_ACCOUNT=SA1");
        System.out.println("                      VPN_PASSWORD=sa1");
        System.out.println("       -nopause : Do not pause; useful when combining this utility with other scripts.");
    }

    
    /********************************************************
     * main
     * @param args
     ********************************************************/
    public static void main(String args[])
    {
    	boolean pause = true;
        boolean success = false;
        int i;
        String default_params_file = null;
        String resulttxt = "";
        sslvpnOnboardingExpress app;
    	    	
      	// Arguments are matched case-insensitively. -f takes the next argument as the parameters
      	// file, and a -f with nothing after it is ignored. -help and -? exit with code 0, and any
      	// other unknown argument exits with code 1.
      	for(i=0; i<args.length; i++)
      	{
      		if("-help".equalsIgnoreCase(args[i]) || "-?".equalsIgnoreCase(args[i]))
      		{
      			PrintUsage();
      			System.exit(0);
      		}
      		else if("-f".equalsIgnoreCase(args[i]))
      		{
      			if(i +1 < args.length)
      			{
      				i++;
      				default_params_file = args[i];
      			}
      		}
      		else if("-nopause".equalsIgnoreCase(args[i]))
      		{
      			pause = false;
      		}
      		else
      		{
      			PrintUsage();
      			System.exit(1);
      		}
      	}//end of FOR
      
        app = new sslvpnOnboardingExpress();
        app.init();
      
        try
        {
			app.in = new BufferedReader(new InputStreamReader(System.in, CHARSET));
			if(app.in == null)
			{
				System.out.println("Unable to read from console.");
				System.exit(1);
			}
		}
		catch(Exception ee)
		{
			System.out.println("Unable to read from console: " + ee.getMessage());
			System.exit(1);
		}

      	// Loaded before prompting so the file's values become the prompt defaults; the run
      	// continues whether or not loading succeeds.
      	if(default_params_file != null)
      	{
      		app.LoadParametersFile(default_params_file);
      	}

      	// When prompting fails, no files are set up, zipped or deleted.
      	if(app.PromptData())
      	{	
		    // The && chain stops at the first false. The order matters: the directories and log
		    // come first, the properties and inventory must exist before signing, signing comes
		    // before sending, and sending comes before applying.
		    if(app.SetupFileNamesAndDirs() && app.BuildPropertiesFile() && app.GetInventoryInternal() && app.SignOnboardingFile()
		    		&& app.SendOnBoardingFileInternal() && app.ApplyOnboardingInternal())
		    {
		    	success = true;
		    }
		
		    if(success == true)
		    {
			    // For example, with prefix 1234_3_ the file is named 1234_3_ONBOARDED.zip.
			    app.zip_file = app.file_prefix + "ONBOARDED" + ".zip";
			    app.ZipOutput();
			    resulttxt = "SUCCESS. Data saved in " + app.zip_file;
		    }
		    else
		    {
			    app.zip_file = app.file_prefix + "FAILED" + ".zip";
			    app.ZipOutput();
			    resulttxt = "FAILED. Logs saved in " + app.zip_file;
		    }
		    // Runs only after zipping, so nothing is lost from the archive.
		    app.DeleteTempFiles();
		    System.out.println(resulttxt);
		
		}

    	// With -nopause the tool exits at once; otherwise it waits for Enter. Either way it exits
    	// with code 0, whatever the chain's result.
    	if(pause == false)
      	{
      		System.exit(0);
      	}
		else
		{
			if (app.ConfirmToExit())
		    {
		    	System.exit(0);
		    }
		}
    }//end of main
  
}//end of sslvpnOnboardingExpress
