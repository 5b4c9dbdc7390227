/*
 * Sends HTTP or HTTPS requests described by action strings of the form method, "<TO>", URL
 * template, and returns the reply as text or writes it to a file. invokeAction splits the action
 * through readURIandMethod into the method and uri fields, then fills "<HOST>" and "<?>" through
 * modifyUri. invokeWebService then sets headers, writes a multipart file or XML body where the
 * method allows, and reads the response. The method and uri fields persist between calls, so calls
 * on one instance share them until reset clears them. Every request carries a Basic Authorization
 * header built from the constructor's credentials with encodeString.
 */
package com.jaltatia.sslvpn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class WebServiceApiAdapter 
{
	   private static final String CHARSET = "UTF-8";
	   /**
	    * Used as a regular expression by String.split; "<TO>" contains no regex metacharacters, so
	    * it matches literally.
	    */
	   private final String SEPARATOR_PATTERN = "<TO>";
	   private final String HOST_PATTERN = "<HOST>";
	   /**
	    * Matched literally by indexOf and String.replace, so the '?' has no regex meaning here.
	    */
	   private final String PARAM_PATTERN = "<?>";
	   /**
	    * Multipart boundary written by flushFile and announced in the Content-Type header. Its
	    * length also enters the fixed numbers of the Content-Length computation, so changing it
	    * means changing those numbers.
	    */
	   private final String boundary = "abcde12345";
	   private String method;
	   private String uri;
	   private String userName;
	   private String password;
	   // socket factory of this adapter's own connections
	   private SSLSocketFactory sslSocketFactory;
 
	   // accept every certificate without checking it
	   final static  TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
	   }};

	   // accept every host name without checking it
	   final static  HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					 return true;
				}};

	   /**
	    * Holds the same 64-character Base64 alphabet, in the same order as
	    * Base64Utils.base64chars, filled by the static block below for encodeString.
	    */
	   private static final char[] chrMap = new char[64];   
	   
				
	    static{
	        int pos = 0;
	        
	        for (char ch='A'; ch<='Z'; ch++) {
	            chrMap[pos++] = ch;
	        }
	               
	        for (char ch='a'; ch<='z'; ch++) {
	            chrMap[pos++] = ch;
	        }
	        
	        for (char ch='0'; ch<='9'; ch++) {
	            chrMap[pos++] = ch;
	        }

	        // remaining 2 chars in the Base64 set
	        chrMap[pos++] = '+';
	        chrMap[pos++] = '/';
	    }
 	   
 	   
	   /**
	    * The credentials are kept only to build the Basic Authorization header of each request.
	    * byPassSSLSecurity also sets the JVM-wide http.keepAlive property to false, which affects
	    * every connection in the process.
	    */
	   public WebServiceApiAdapter(String userName, String password) throws Exception
	   {
		   	this.userName = userName;
		   	this.password = password;
		    byPassSSLSecurity();
	   }
		
	   public void reset() {
	      method = null;
	      uri = null;
	   }

	   public String invokeAction(String uri, String host) throws Exception{
	      // Passes an empty parameter array, so an action whose template contains "<?>" fails with
	      // "No parameter specified".
	      return invokeAction(uri, host, null, null, new String[]{});
	   }
 
	   public String invokeAction(String uri, String host, String text) throws Exception{
	      // With a null File this resolves to the five-argument overload with no parameters, so
	      // the text becomes the XML body of a POST or PUT.
	      return invokeAction(uri, host, text, null);
	   }
 
	   public String invokeAction(String uri, String host, File file, String ... param) throws Exception{
	      return invokeAction(uri, host, null, file, param);
	   }
 
	   /**
	    * Returns null without sending anything when uri or host is null. A blank uri leaves the
	    * previous method and uri in place, because readURIandMethod skips blank input.
	    */
	   public String invokeAction(String uri, String host, String text, File file, String ... param) throws Exception{
	      String output = null;
	      if(uri==null || host==null){
	         return output;
	      }
	    
	      readURIandMethod(uri);
	      String uriTobeSent = null;
	    
	      if(this.method ==null || this.uri==null){
	         throw new Exception("Bad action or not specified");
	      }
	    
	      // A template without "<?>" ignores any parameters passed.
	      if(this.uri.indexOf(PARAM_PATTERN)<0){
	         uriTobeSent = modifyUri(this.uri, host);
	      }else{
	         if(param==null || param.length==0){
	            throw new Exception("No parameter specified");
	         }
	         uriTobeSent = modifyUri(this.uri, host, param);
	      }
		    
	      output = invokeWebService(this.method, uriTobeSent, file, text);
	    
	      return output;
	   }
 
	    
	   private void readURIandMethod(String uri) throws Exception{
	      try{
	         if(uri != null && uri.trim().length() > 0){
	             String[] vals = uri.trim().split(SEPARATOR_PATTERN);
	             this.method = vals[0];
	             this.uri = vals[1];
	         }
	      }catch(Exception ae){
	         throw ae;
	      }
	   }
 
	   /**
	    * The host is inserted as given, unencoded. One parameter is URL-encoded alone; several are
	    * joined with ':' and encoded together, so "a","b" becomes "a%3Ab". Every occurrence of
	    * "<?>" receives the same value.
	    */
	   private String modifyUri(String uriTemplate, String host, String ... args) throws Exception{
	      String rv = null;
	      if(uriTemplate == null || host == null){
	         throw new Exception("IP is required");
	      }
	      if(args==null){
	         rv = uriTemplate.replace(HOST_PATTERN, host);
	      }else{
	         rv = uriTemplate.replace(HOST_PATTERN, host);
	         if(uriTemplate.indexOf(PARAM_PATTERN)>=0 && args!=null && args.length!=0){
	            if(args.length==1){
	               rv = rv.replace(PARAM_PATTERN, URLEncoder.encode(args[0], CHARSET));
	            }else{
	               StringBuffer bf = new StringBuffer();
	               for(String arg0 : args){
	                  bf.append(arg0).append(":");
	               }
	               bf.deleteCharAt(bf.length()-1);
	               rv = rv.replace(PARAM_PATTERN, URLEncoder.encode(bf.toString(), CHARSET));
	            }
	         }
	      }
	      return rv;
	   }
 
		
		/**
		 * The resulting socket factory is stored for this instance and applied only to its own
		 * HTTPS connections in invokeWebService. Checked exceptions are rewrapped with a prefixed
		 * message, and runtime exceptions pass through unchanged.
		 */
		private void byPassSSLSecurity() throws Exception{
			 SSLContext sc;
			 try {
				 sc = SSLContext.getInstance("SSL");
				 sc.init(null, trustAllCerts, new SecureRandom());
				 sslSocketFactory = sc.getSocketFactory();
				 System.setProperty("http.keepAlive", "false");   
			 }catch(RuntimeException e){
				 throw e;
			 }catch(Exception e){
				 throw new Exception("Error byPassSSLSecurity:"+e.getMessage());
			 }
		}
	  
		private void setCommonRequestHeaders(HttpURLConnection con) throws UnsupportedEncodingException{
		    if(con!=null){
		    	// The value is the Base64 of the UTF-8 bytes of user:password; for user "a" and
		    	// password "b", "a:b" encodes to "YTpi".
		    	con.setRequestProperty ("Authorization", "Basic " + encodeString((userName+":"+password).getBytes(CHARSET),0,(userName+":"+password).getBytes(CHARSET).length));
		    	con.setRequestProperty ("User-Agent", "Jaltatia-WebAdmin Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
		    	con.setRequestProperty ("Accept-Charset", "UTF-8");
		    	con.setRequestProperty ("Accept", "text/plain, text/xml, text/html, image/gif, image/jpeg");	      
		    	con.setDoInput(true);
		    	con.setUseCaches (false);
		    	con.setAllowUserInteraction(false);
		    }
		}
	  
		private void setRequestIO4PostAndPut(HttpURLConnection con){
		    if(con!=null){
		    	con.setDoOutput(true);
		    }
		}
	  
		private void setRequestHeaders4FileTransfer(HttpURLConnection con, File binaryFile){
			if(con!=null && binaryFile!=null){
		    	con.setRequestProperty ("Content-Type", "multipart/form-data; boundary="+boundary);
		    	// multipart framing before the file name, between name and content, and after the content
		    	con.setRequestProperty ("Content-Length", Long.toString(79 + binaryFile.getName().length() + 24 + binaryFile.length() + 18L));
		    }
		}
	  
		private void setRequestHeaders4XmlPayload(HttpURLConnection con, String text){
			if(con!=null && text!=null){
		    	con.setRequestProperty ("Content-Type", "text/xml; charset=UTF-8");
		    	con.setRequestProperty ("Content-Length", text.length()+"");
		    }
		}
	  
		private void setContentType4GetAndDelete(HttpURLConnection con) {
			if(con!=null){
		    	con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		    	con.setRequestProperty ("Content-Length", "0");
		    }
		}
	  
		private void flushFile(HttpURLConnection con, File binaryFile) throws Exception{
			if(con!=null && binaryFile!=null){
				// The connection is opened before the body is written. The part header, the file
				// in 1024-byte chunks and the closing boundary then go out in that order.
				con.connect();
				OutputStream outputStream = con.getOutputStream();
				DataOutputStream request = new DataOutputStream(outputStream);
				BufferedInputStream fileInputStream = null;		    
				try{		    	
			        String crlf = "\r\n";
			        String twoHyphens = "--";		        
			        request.writeBytes(twoHyphens + boundary + crlf);
			        request.writeBytes("Content-Disposition: form-data; name=\"binaryFile\";"+
			                           " filename=\"" + binaryFile.getName() +"\"" + crlf);
			        request.writeBytes("Content-Type: binary" + crlf);
			        request.writeBytes(crlf);        
			        fileInputStream = new BufferedInputStream(new FileInputStream(binaryFile));
			        // create a buffer of maximum size
			        int maxBufferSize = 1024;
			        byte buf[] = new byte[maxBufferSize];  
			        int len = 0;
			        while ( (len = fileInputStream.read(buf)) > 0)
			        {
			            request.write(buf, 0, len);
			        }	    		    		
			        request.writeBytes(crlf);
			        request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
			        request.flush();		
				}catch(Exception ioex){
					// Only the message survives the rewrap, while the finally block still closes
					// the file stream.
					throw new Exception(ioex.getMessage());
				}finally{
					if(fileInputStream!=null){
						fileInputStream.close();
					}
				}
				request.close();
				outputStream.close();
			}
		}
	  
		private void flushXmlPayload(HttpURLConnection con, String text) throws Exception{
			if(con!=null && text!=null){
				OutputStream outputStream = con.getOutputStream();	    		
				// The PrintWriter flushes on println, which also appends the platform line
				// separator after the text.
				PrintWriter out = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
				out.println(text);		  
				outputStream.flush();		
			}
		}
	  
		/**
		 * Only status 200 streams the body into binaryFile, and a null binaryFile with 200 reads
		 * nothing. Any other status raises an exception of the form "code:message".
		 */
		private void readFileResponse(HttpURLConnection con,  File binaryFile) throws Exception{
			if(con!=null && con.getResponseCode() == 200){
				BufferedOutputStream fileOutputStream = null;
				try{
					if(binaryFile!=null){
						fileOutputStream = new BufferedOutputStream(new FileOutputStream(binaryFile));
						BufferedInputStream bin = new BufferedInputStream(con.getInputStream());
				        byte[] buffer = new byte[1024];
				        int len = 0;
				        while ((len = bin.read(buffer)) != -1) {
				        	fileOutputStream.write(buffer, 0, len);		            
				        }
				        fileOutputStream.flush();
					}
				}finally{
					if(fileOutputStream!=null){
						fileOutputStream.close();
					}
				}		    
			}else if(con!=null){
				throw new Exception(con.getResponseCode() +":"+ con.getResponseMessage());	
			}else{
				throw new Exception("Invalid connection reference in readFileResponse");	
			}
		}
	  
		private void readXmlResponse(HttpURLConnection con, StringBuffer xmlResponse) throws Exception{
			try {
				if(con==null){
					throw new Exception("Invalid connection instance in readXmlResponse");
				}
				if(xmlResponse==null){
					throw new Exception("Invalid xmlResponse instance in readXmlResponse");
				}
				// Both 200 and 202 count as success; the whole body is read as UTF-8 in 1024-char
				// chunks and appended to xmlResponse.
				if (con.getResponseCode() == 200 || con.getResponseCode() == 202){   			
					char[] buff = new char[1024];
					int nch = 0;
					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF8"));		
					while ((nch = in.read(buff)) != -1){
						xmlResponse.append(new String(buff, 0, nch));
					}
				}else{ 
					throw new Exception(con.getResponseCode() +":"+ con.getResponseMessage());
				}
			} catch (Exception e) {
				// Every failure, including the ones thrown above, is rethrown as a plain Exception
				// carrying only the message.
				throw new Exception(e.getMessage());
			}		
		}
	  
		/**
		 * Connect timeout is 3 minutes (180000 ms) and read timeout 3.5 minutes (210000 ms).
		 */
		private String invokeWebService(String method, String uriTobeSent, File file, String text) throws Exception{
			if(method==null || uriTobeSent == null){
				throw new Exception("Insufficient parameters");
			}
			URL url = new URL(uriTobeSent);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			if(con instanceof HttpsURLConnection){
				((HttpsURLConnection) con).setSSLSocketFactory(sslSocketFactory);
				((HttpsURLConnection) con).setHostnameVerifier(hv);
			}
			con.setConnectTimeout(3*60*1000);
			con.setReadTimeout(3*60*1000+30*1000);
			StringBuffer output = new StringBuffer();
			try{		
				setCommonRequestHeaders(con);
				con.setRequestMethod(method);			
				// For POST and PUT a file takes precedence over text, and neither gives an empty
				// body with Content-Length 0. The reply is always read as text.
				if("POST".equals(method) || "PUT".equals(method)){
					setRequestIO4PostAndPut(con);
					if(file!=null){
						setRequestHeaders4FileTransfer(con, file);
						flushFile(con, file);
					}else if(text!=null){
						setRequestHeaders4XmlPayload(con, text);
						flushXmlPayload(con, text);
					}else{
						setContentType4GetAndDelete(con);
						con.connect();
					}				
					readXmlResponse(con, output);
				}else if("GET".equals(method) || "DELETE".equals(method)){
					setContentType4GetAndDelete(con);
					con.connect();
					// GET with a file writes the reply there and returns "File Returned". DELETE
					// with a file reads nothing and returns an empty string, as does any method
					// other than POST, PUT, GET or DELETE.
					if(file!=null){
						if("GET".equals(method)){
							readFileResponse(con, file);
							output.append("File Returned");
						}
					}else{
							readXmlResponse(con, output);
					}
				}
			}catch(Exception e){
				throw new Exception(e.getMessage());
			}
			finally{
				// The connection is released on success and on failure alike.
				con.disconnect();
			}  
			return output.toString();
		}
	  
		  public static class AbgEmHostnameVerifier implements HostnameVerifier{
			  	public boolean verify(String hostname, SSLSession session) {
			  		return true;
			  	}
		  }
	  
		  static class AbgEmAuthenticator extends Authenticator {
			  	String kuser="Administrator";
			  	String kpass="Administrator";
			  	public AbgEmAuthenticator(String user, String password) {
			  		kuser=user;
			  		kpass=password;
			  	}
			  	public PasswordAuthentication getPasswordAuthentication() {
			  		return new PasswordAuthentication(kuser,kpass.toCharArray());
			  	}
		  }
	  
		/**
		 * Encodes buf from start for size bytes. For size 4, dataLen is (16+2)/3 = 6 and the array
		 * has 8 chars, so the last two become '='.
		 */
		private static String encodeString(byte[] buf,int start, int size){
			// number of output characters carrying data; the rest are '=' padding
			int dataLen = (size * 4 + 2) / 3;
			char[] ar = new char[((size + 2) / 3) * 4];
			int s = start;
			int end = start + size;
			int d = 0;

			while (s < end) {
				// take next 3 bytes, missing ones count as zero
				int b0 = buf[s++] & 0xff;
				int b1 = s < end ? buf[s++] & 0xff : 0;
				int b2 = s < end ? buf[s++] & 0xff : 0;
				int q0 = b0 >>> 2;
				int q1 = ((b0 & 3) << 4) | (b1 >>> 4);
				int q2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
				int q3 = b2 & 0x3f;
				ar[d++] = chrMap[q0];
				ar[d++] = chrMap[q1];
				ar[d] = d < dataLen ? chrMap[q2] : '=';
				d++;
				ar[d] = d < dataLen ? chrMap[q3] : '=';
				d++;
			}
	     
			return new String(ar);	    
		}  
	  
}
