package com.jaltatia.sslvpn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Command-line tool that turns an XML template and an optional properties file into an onboarding
 * file. All state is held in static fields (the mode flags, tagPrefix, propertiesSupported,
 * passwordHash, noSign), so only one generation may run at a time in a JVM.
 */
public class sslvpnOnboarding {

	// charset used as processing encoding.
	private static final String CHARSET = "UTF-8";

	// supported command line parameters
	public static String PROP_FILE_ID = "-p";
	public static String TEMPLATE_FILE_ID = "-t";
	public static String INVENTORY_FILE_ID = "-i";
	public static String KEY_FILE_ID = "-k";
	public static String OUTPUT_FILE_ID = "-o";
	public static String NO_SIGN_ID = "-nosign";

	// XML tag values
	private static String DATE_TAG = "datestamp";
	private static String SERVICE_TAG = "Service";
	private static String SERVICE_NAME_TAG = "Name";
	private static String SNMP_TAG = "SNMP";
	private static String WS_OBJECT_TAG = "ws_object";

	private static String SHORTCODE_TAG = "ShortCode";
	private static String SHORTCODE_TEL_NUMBER_TAG = "TelephoneNumber";

	private static String IPROUTE_TAG = "IPRoute";
	private static String IPROUTE_DESTINATION_TAG = "Destination";

	// modes, reset on each ws_object tag
	private static boolean serviceMode = false;
	private static boolean shortcodeMode = false;
	private static boolean iprouteMode = false;

	// properties file supported
	private static boolean propertiesSupported = false;

	// line prefix used for looking up value in properties files.
	private static String tagPrefix = null;

	// tag/attribute names
	private static String MANDATORY_SOLDTO = "soldto";
	private static String MANDATORY_FORMATVERSION = "formatversion";
	private static String MANDATORY_SERVICE_ACCT_NAME = "AccountName";
	private static int MANDATORY_SERVICE_ACCT_NAME_LEN = 33;
	private static String MANDATORY_SERVICE_ACCT_PASSWORD = "Password";
	private static int MANDATORY_SERVICE_ACCT_PASSWORD_LEN = 31;

	private static String OPTIONAL_SERVER_ADDRESS = "ServerAddress";
	private static int OPTIONAL_SERVER_ADDRESS_LEN = 33;
	private static String OPTIONAL_SESSION_MODE = "SessionMode";
	private static String OPTIONAL_INFALLBACK = "InFallBack";
	private static String OPTIONAL_SNMP_DEVICEID = "SNMP@DeviceID";
	private static int OPTIONAL_SNMP_DEVICEID_LEN = 10;

	/**
	 * HMAC key for the document signature. It holds the UTF-8 bytes of the first encrypted
	 * Password value (the base64 ciphertext, not the plain password), and generateSSLVPN resets it
	 * to null at the start of each run.
	 */
	private static byte[] passwordHash = null;

	// when set, values are not encrypted and the document is not signed
	public static boolean noSign = false;

	// IDENTITY Certificate constants
	private static String IDENTITY_CERTS_TAG = "IdentityCertificates";
	private static String IDENTITY_CERT_TAG = "IdentityCertificate";
	// BEGIN and END identifiers for the certificate
	private static String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
	private static String END_CERT = "-----END CERTIFICATE-----";

	// static class
	private sslvpnOnboarding() {

	}

	/*
	 * readKeyFile: parses the key file and returns a string representation.
	 */
	private static String readKeyFile(String fileName) throws sslvpnException {
		StringBuffer fileData = new StringBuffer();
		FileInputStream fis = null;
		try {
			// read the file contents
			fis = new FileInputStream(fileName);
			// Each byte becomes one char, which is enough for ASCII PEM text.
			while (fis.available() > 0) {
				fileData.append((char) fis.read());
			}
			return fileData.toString();
		} catch (FileNotFoundException ex) {
			throw new sslvpnException(
					SSLVPN_RESULT.UNABLE_TO_OPEN_KEY_FILE,
					"Unable to load key file");
		} catch (IOException ex) {
			throw new sslvpnException(
					SSLVPN_RESULT.UNABLE_TO_OPEN_KEY_FILE,
					"Unable to load key file");
		} finally {
			// A failure to close the file is reported with the same UNABLE_TO_OPEN_KEY_FILE result
			// as a read failure.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.UNABLE_TO_OPEN_KEY_FILE,
						"Unable to load key file");
			}
		}
	}

	/*
	 * findDefaultIdentityCertificate: Searches the the inventory file DOM for
	 * the default IDENTITY certificate and returns it.
	 */
	private static Element findDefaultIdentityCertificate(Element inventoryDOM) {
		// check whether we have the IdentityCertificates
		NodeList nList = inventoryDOM
				.getElementsByTagName(IDENTITY_CERTS_TAG);
		if (nList.getLength() == 0) {
			return null;
		}
		Element rootIdentityCertificatesDOM = (Element) nList.item(0);

		if (rootIdentityCertificatesDOM != null) {
			// Now parse lower level IdentityCertificate - Expect at least one
			// IdentityCertificate
			nList = rootIdentityCertificatesDOM
					.getElementsByTagName(IDENTITY_CERT_TAG);
			if (nList.getLength() == 0) {
				return null;
			}

			Element tmpIdentityCertificateDOM = null;
			// Go through each child <IdentityCertificate /> to find
			// default.
			for (int i = 0; i < nList.getLength(); i++) {
				tmpIdentityCertificateDOM = (Element) nList.item(i);
				if (tmpIdentityCertificateDOM.getAttribute("type")
						.equalsIgnoreCase("DefaultIdentityCertificate")) {
					return tmpIdentityCertificateDOM;
				}
			}
		}
		return null;
	}

	/*
	 * initPubKey: Initializes the public key credentials used for the object.
	 * Fetches the default IDENTITY Certifcate contents from an XML inventoty
	 * file or from a key file. Extracts the IPO public key from the IDENTITY
	 * Certificate. Furthermore, verifies if there is at least one default
	 * IDENTITY Certificate in the chain.
	 */
	public static PublicKey initPubKey(String inventoryFileName,
			String keyFileName) throws UnsupportedEncodingException {

		String certificateData = null;
		Element idCertificate = null;

		if (inventoryFileName != null) {
			// create a DOM from the inventory file.
			Document inventoryDOM;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;
			try {
				// external entities and DTDs are not loaded
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builder = factory.newDocumentBuilder();

				inventoryDOM = builder.parse(inventoryFileName);
			} catch (IOException ex) {
				System.out.println("Could not open file:'" + inventoryFileName
						+ "'");
				System.out
						.println(SSLVPN_RESULT.UNABLE_TO_OPEN_INV_FILE);
				return null;
			} catch (Exception ex) {
				System.out.println("Could not load inventory file:'"
						+ inventoryFileName + "'");
				System.out
						.println(SSLVPN_RESULT.INVALID_INV_FILE);
				return null;
			}

			/*
			 * Find the default IDENTITY Certificate as it is the one that will
			 * be used by the onbarding process.
			 */
			idCertificate = findDefaultIdentityCertificate(inventoryDOM
					.getDocumentElement());
			if (idCertificate == null) {
				System.out
						.println("Inventory file does not contain the default IDENTITY certificate");
				System.out
						.println(SSLVPN_RESULT.ID_CERT_NOT_FOUND);
				return null;
			}

			// Extract the certificate data (BASE64 + begin and end data)
			Node certNode = idCertificate.getFirstChild();
			if (certNode == null) {
				System.out
						.println("Inventory file does not contain the IDENTITY certificate");
				System.out
						.println(SSLVPN_RESULT.ID_CERT_NOT_FOUND);
				return null;
			}

			/*
			 * Get the certificate info text (BASE64 + BEGIN/END) which will be
			 * used to extract the IPO public key.
			 */
			Text data = (Text) certNode;
			// Trimming removes the indentation around the PEM so that the BEGIN and END checks
			// below can match.
			certificateData = data.getData().trim(); // this will get the text
														// value

		} else if (keyFileName != null) {
			try {
				// instead we get the key from file.
				certificateData = readKeyFile(keyFileName).trim();
			} catch (sslvpnException exKey) {
				System.out.println(exKey.getMessage());
				System.out.println(exKey.getError());
				return null;
			}
		}

		if (certificateData != null) {
			if (!certificateData.startsWith(BEGIN_CERT)) {
				System.out.println("Certifcate data does not start with:"
						+ BEGIN_CERT);
				System.out.println(SSLVPN_RESULT.INVALID_ID_CERT);
				return null;
			}
			if (!certificateData.endsWith(END_CERT)) {
				System.out.println("Certifcate data does not end with:"
						+ END_CERT);
				System.out.println(SSLVPN_RESULT.INVALID_ID_CERT);
				return null;
			}

			/*
			 * Convert the certificate data (ASCII based) into X509
			 * representation which in turn can be parsed to extract the public
			 * key.
			 */
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				X509Certificate IPOIdCert = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(
								certificateData.getBytes(CHARSET)));

				return IPOIdCert.getPublicKey();
			} catch (CertificateException ex) {
				System.out.println("cert exception: " + ex.getMessage()
						+ "Cause:" + ex.getCause());
				return null;
			}

		} else {
			System.out.println("Invalid IDENTITY certificate");
			System.out.println(SSLVPN_RESULT.INVALID_ID_CERT);
			return null;
		}
	}

	/*
	 * encryptRSA: Performs public RSA encryption on the supplied value.
	 */
	private static String encryptRSA(PublicKey pubKey,
			String value) throws sslvpnException,
			UnsupportedEncodingException {

		String result = null;
		if (pubKey == null) {
			throw new sslvpnException(
					SSLVPN_RESULT.INTERNAL_ERROR,
					"missing public key");
		}

		// With -nosign no cipher is used and the value is returned unencrypted.
		if (!noSign) {
			try {
				// Get an instance of the RSA Cipher with the provider's
				// default mode and padding.
				Cipher cipher = Cipher.getInstance("RSA");

				// Initialize the Cipher for Encryption
				cipher.init(Cipher.ENCRYPT_MODE, pubKey);

				// Convert string into byte type string.
				byte[] bValue = value.getBytes(CHARSET);
				// The plaintext is one byte longer than the UTF-8 value, e.g. "abc" becomes 61 62
				// 63 00. With the provider's default padding, RSA limits the input length by key
				// size, and an input that is too long ends up as INTERNAL_ERROR(blocksize).
				byte[] bPlainText = new byte[bValue.length + 1];
				for (int j = 0; j < bValue.length; j++) {
					bPlainText[j] = bValue[j];
				}

				// Encrypt the plaintext using public key.
				// NOTE: a zero terminator byte is appended to the data.
				bPlainText[bValue.length] = 0;
				byte[] cipherText = cipher.doFinal(bPlainText);

				// encode the result as base64.
				result = Base64Utils.encodeToString(cipherText);
			} catch (IllegalBlockSizeException ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.INTERNAL_ERROR,
						"error during encryption(blocksize)");
			} catch (BadPaddingException ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.INTERNAL_ERROR,
						"error during encryption(badpadding)");
			} catch (NoSuchAlgorithmException ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.INTERNAL_ERROR,
						"error during encryption(algorithm)");
			} catch (NoSuchPaddingException ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.INTERNAL_ERROR,
						"error during encryption(nosuchpadding)");
			} catch (InvalidKeyException ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.INTERNAL_ERROR,
						"error during encryption(key)");
			}
		} else {
			result = value;
		}

		return result;
	}

	/*
	 * updatedoc: Goes through the template XML file DOM and encrypts the
	 * attributes which get updated for IPO. It also fills in attributes in the
	 * template (example: DATE or VERSION for the template formatversion) and
	 * values from the properties file. The AccountName and Password is
	 * encrypted using IPO's public RSA key.
	 */
	private static void updatedoc(PublicKey pubKey, Node doc,
			SSLVPNProps properties, boolean addrRequired)
			throws sslvpnException, UnsupportedEncodingException {

		if (pubKey == null) {
			throw new sslvpnException(
					SSLVPN_RESULT.INTERNAL_ERROR,
					"missing public key");
		}

		// Depth-first walk in document order. tagPrefix and the modes depend on every Service,
		// Name, SNMP or ws_object element visited earlier, not only on ancestors. A Service whose
		// Name text is "VPN1" makes a later AccountName look up "VPN1.AccountName", and the Name
		// element itself looks up "VPN1.Name".
		for (Node child = doc.getFirstChild(); child != null; child = child
				.getNextSibling()) {

			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// check whether the tag needs to be updated using the
				// property.
				String nodeValue = null;
				String nodeTagName = child.getNodeName();
				// formatversion and datestamp always receive generated values, so the properties
				// file is never consulted for them.
				if (MANDATORY_FORMATVERSION.equals(nodeTagName)) {
					// fill in the version
					nodeValue = "2";
				} else if (DATE_TAG.equals(nodeTagName)) {
					SimpleDateFormat stdDate = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss'Z'");
					// The date is formatted in GMT to match the literal 'Z' suffix.
					stdDate.setTimeZone(TimeZone.getTimeZone("GMT"));

					Date dateNow = new Date();
					nodeValue = stdDate.format(dateNow);
				} else if (SERVICE_TAG.equals(nodeTagName)) {
					// when we hit a service tag, turn on the mode
					serviceMode = true;
				} else if (SHORTCODE_TAG.equals(nodeTagName)) {
					// when we hit a shortcode tag, turn on the mode
					shortcodeMode = true;
				} else if (IPROUTE_TAG.equals(nodeTagName)) {
					// when we hit a iproute tag, turn on the mode
					iprouteMode = true;
				} else if (serviceMode && SERVICE_NAME_TAG.equals(nodeTagName)) {
					// Extract next value which is the name for the service.
					Text data = (Text) child.getFirstChild();
					if (data != null)
						tagPrefix = data.getData().trim() + ".";
				} else if (SNMP_TAG.equals(nodeTagName)) {
					// when we hit a SNMP tag, set prefix @
					tagPrefix = SNMP_TAG + "@";
				} else if (WS_OBJECT_TAG.equals(nodeTagName)) {
					// turn off all modes on object tag
					serviceMode = false;
					tagPrefix = null;
					shortcodeMode = false;
					iprouteMode = false;
				}

				// if properties are supported, we need to choose whether we
				// should use the value from the template or properties file
				if (propertiesSupported && nodeValue == null) {
					StringBuffer name = new StringBuffer();

					if (tagPrefix != null) {
						name.append(tagPrefix);
					}

					name.append(nodeTagName);
					nodeValue = properties.getValue(name.toString());

					// Logic is passwords & account name must be encrypted.
					if (MANDATORY_SERVICE_ACCT_NAME.equals(nodeTagName)) {
						// encrypt the account name
						nodeValue = encryptRSA(pubKey, nodeValue);
					} else if (MANDATORY_SERVICE_ACCT_PASSWORD
							.equals(nodeTagName)) {
						if (nodeValue == null) {
							throw new sslvpnException(
									SSLVPN_RESULT.INTERNAL_ERROR,
									"blank password");
						}
						nodeValue = encryptRSA(pubKey, nodeValue);
						
						// Only the first Password element in document order supplies the signing
						// key.
						if (passwordHash == null ) {
							passwordHash = nodeValue
									.getBytes(CHARSET);
						}
						
					} else if (addrRequired
							&& OPTIONAL_SERVER_ADDRESS.equals(nodeTagName)
							&& nodeValue == null) {
						// if the address is required, it must exist in either
						// the props file or the template
						Text data = (Text) child.getFirstChild();
						if (null == data || data.getData().trim().isEmpty())
							throw new sslvpnException(
									SSLVPN_RESULT.INTERNAL_ERROR,
									"blank ServerAddress in the properties file or in the xml template");
					}

					if (nodeValue == null) {
						// if shortcode mode is on and shortcode tag is found,
						// check whether there is a bookmark name.
						// if there is a book mark name, retrieve it from the
						// props file
						if (shortcodeMode
								&& SHORTCODE_TEL_NUMBER_TAG.equals(nodeTagName)) {
							String bookmark = null;
							Text data = (Text) child.getFirstChild();
							if (null != data) {
								bookmark = data.getData().trim();

								// to make sure it's a bookmark.
								if (null != bookmark && bookmark.length() > 2) {
									int endBookmark = bookmark
											.lastIndexOf('\"');

									if (bookmark.charAt(0) == '\"'
											&& endBookmark > 0
											&& endBookmark < bookmark.length()) {
										bookmark = bookmark.substring(1,
												endBookmark);

										if (null != bookmark) {
											// append the bookmark decorations
											// so will look up with the format
											// .Name for shortcode
											bookmark = bookmark.trim() + "."
													+ SERVICE_NAME_TAG;
											if (null != properties
													.getValue(bookmark)) {
												// if the bookmark is found,
												// decorate for bookmark usage
												nodeValue = "\""
														+ properties
																.getValue(bookmark)
														+ "\"";
											}
										}
									}
								}
							}
						} else if (iprouteMode
								&& IPROUTE_DESTINATION_TAG.equals(nodeTagName)) {
							String bookmark = null;
							Text data = (Text) child.getFirstChild();
							if (null != data) {
								// The Destination text is looked up as "<text>.Name", e.g.
								// "Branch" becomes "Branch.Name". The value is used unquoted, and
								// the template text stays when the key is missing.
								bookmark = data.getData().trim()
										+ "."
										+ SERVICE_NAME_TAG;

								// to make sure it's a bookmark.
								if (null != bookmark) {
									nodeValue = properties.getValue(bookmark);
								}
							}
						}
					}
				}

				if (nodeValue != null) {
					// modify the value for the tag
					Text textNode = (Text) child.getFirstChild();
					// The new value replaces the data of the first child text node. An element
					// with no children gets a new text node instead.
					if (textNode != null) {
						textNode.setData(nodeValue);
					} else {
						child.appendChild(doc.getOwnerDocument()
								.createTextNode(nodeValue));
					}

				} else if (!(child.getFirstChild() instanceof Element)) {
					// make sure each tag contains data (else error); an element that starts with a
					// child element holds no data of its own
					Text textNode = (Text) child.getFirstChild();
					// Every element the walk visits must have at least one child node, or the
					// whole run fails.
					if (textNode == null) {
						throw new sslvpnException(
								SSLVPN_RESULT.INVALID_XML_FILE,
								nodeTagName + " has empty value");
					}
					String data = textNode.getData();

					// remove all line feeds or spaces from data which
					// contains '|'
					if (data.indexOf('|') != -1) {
						// need to remove white spaces which also includes \n
						StringBuffer newData = new StringBuffer();
						for (int i = 0; i < data.length(); i++) {
							char c = data.charAt(i);
							if (Character.isWhitespace(c) == false) {
								newData.append(c);
							}
						}
						textNode.setData(newData.toString());
					} else {
						String trimdata = data.trim();

						// if the line starts with \n then it is not on one
						// single line with the stripped
						// tag name for example TelephoneNumber
						if (trimdata.isEmpty() && data.startsWith("\n") == false) {
							throw new sslvpnException(
									SSLVPN_RESULT.INVALID_XML_FILE,
									nodeTagName + " has empty value");
						}

						// check if trimming is required for the data value.
						// data starting with a new line is not modified
						if (trimdata.length() != data.length()
								&& data.startsWith("\n") == false) {
							textNode.setData(trimdata);
						}
					}
				}

				// do recursive call if there are children.
				if (child.hasChildNodes()) {
					updatedoc(pubKey, child, properties, addrRequired);
				}
			}
		}
	}

	/*
	 * generateSSLVPN: Main function which generates the onboarding XML file
	 * from the XML tempate file. If properties file is passed in, it will be
	 * parsce and data will be used from the properties file.
	 */
	public static void generateSSLVPN(PublicKey pubKey,
			String templateFileName, String outputFileName,
			String propertyFileName, boolean isAddressMandatory)
			throws sslvpnException, Exception {
		// Using factory get an instance of document builder
		DocumentBuilder db = null;
		Document templateDOM = null;
		// Used as result stream to output file.
		PrintWriter plainFile = null;

		// clear the password hash and the prefix left by an earlier run
		passwordHash = null;
		tagPrefix = null;

		// initial structure for template and output file is needed
		if (templateFileName == null) {
			throw new sslvpnException(
					SSLVPN_RESULT.TEMPLATE_FILE_REQUIRED,
					"Template file name missing");
		}

		if (outputFileName == null) {
			throw new sslvpnException(
					SSLVPN_RESULT.OUTPUT_FILE_REQUIRED,
					"Output file name missing");
		}
		// if a valid file is passed, we handle the case that there is data in
		// the properties file
		if (propertyFileName != null) {
			// updatedoc reads this static flag, so it has to be set before the walk.
			propertiesSupported = true;
		} else {
			propertiesSupported = false;
		}
		// parse the properties file
		SSLVPNProps props = new SSLVPNProps();
		if (propertiesSupported == true) {
			props.load(propertyFileName);
		}

		// document builder to create DOM
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		db = null;
		try {
			// external entities and DTDs are not loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			templateDOM = db.parse(templateFileName);
		} catch (Exception ex) {
			throw new sslvpnException(
					SSLVPN_RESULT.UNABLE_TO_OPEN_XML_FILE,
					ex.getMessage());
		}

		/*
		 * At this point, we have the DOM representation of the Template XML
		 * file.
		 */

		// Validate the template document against the schema.
		SchemaFactory schemaFactory = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");

		// The schema is loaded from the class path as xsd/sslvpntemplate.xsd. A template that
		// fails it is rejected before any value is filled in or encrypted.
		Schema schema = schemaFactory.newSchema(ClassLoader
				.getSystemResource("xsd/sslvpntemplate.xsd"));
		Validator validator = schema.newValidator();
		try {
			validator.validate(new DOMSource(templateDOM));
		} catch (Exception ex) {
			throw new sslvpnException(
					SSLVPN_RESULT.INVALID_XML_FILE,
					ex.getMessage());
		}

		// get the DOM for the template file
		Element templateRootDOM = templateDOM.getDocumentElement();

		// basic properties validation
		if (propertiesSupported == true) {
			// perform first validation on template and properties
			validateProperties(props, templateRootDOM);
		} else {
			// validate the soldto of the template
			validateXML(templateRootDOM);
		}

		// Update the template to get ready for generating the datafile.
		// We update with data for properties references.
		updatedoc(pubKey, templateDOM, props, isAddressMandatory);

		try {
			// --------------------------------------------------//
			// PLAIN FILE //
			// --------------------------------------------------//

			File fp = new File(outputFileName);
			// The output file is created before the transform and the signing. A failure in either
			// one is reported as UNABLE_TO_OPEN_OUTPUT_FILE.
			plainFile = new PrintWriter(fp, CHARSET);

			Transformer xFormer = TransformerFactory.newInstance()
					.newTransformer();
			Source source = new DOMSource(templateDOM);

			StringWriter xmlStringOut = new StringWriter();
			Result result = new StreamResult(xmlStringOut);
			xFormer.transform(source, result);

			String plainString = xmlStringOut.toString();
			StringBuilder output = new StringBuilder(plainString);

			// document header.
			int xmlidx = output.indexOf("?>");
			// The transformer output must start with an XML declaration. The CRLF inserted after
			// it puts the root element on its own line.
			if (xmlidx != -1) {
				output.insert(xmlidx + 2, "\r\n");
			} else {
				throw new sslvpnException(SSLVPN_RESULT.INTERNAL_ERROR,
						"Output file format error");
			}

			if (noSign == false) {
				// Generate sign of the document contents.
				String signedReport = encryptRSA(pubKey,
						calculateHash(output.toString()));

				// Fill in the signer string
				plainFile
						.write("<DigitalSignature>" + signedReport
								+ "</DigitalSignature>\r\n");
			} else {
				// An empty signature element is still written first, so the file layout is the
				// same with and without signing.
				plainFile.write("<DigitalSignature></DigitalSignature>\r\n");
			}
			// Write to file the remaining document.
			plainFile.write(output.toString());
		} catch (Exception ex) {
			throw new sslvpnException(
					SSLVPN_RESULT.UNABLE_TO_OPEN_OUTPUT_FILE,
					ex.getMessage());
		} finally {
			try {
				if (plainFile != null) {
					plainFile.close();
				}
			} catch (Exception ex) {
				throw new sslvpnException(
						SSLVPN_RESULT.UNABLE_TO_OPEN_OUTPUT_FILE,
						ex.getMessage());
			}
		}
	}

	/**
	 * Calculates HMAC hash for given body content, skipping line and carriage
	 * feeds.
	 */
	private static String calculateHash(String unsignedData)
			throws UnsupportedEncodingException, sslvpnException {

		if (passwordHash == null) {
			// When no Password element was encrypted, for example in a template with no Service,
			// the key falls back to the bytes of this fixed literal. Whoever checks the signature
			// must use the same fallback.
			passwordHash = "NoService".getBytes(CHARSET);
		}

		SecretKeySpec signingKey = new SecretKeySpec(passwordHash, "HmacSHA256");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
			byte[] data = unsignedData.getBytes(CHARSET);
			// CR and LF bytes are left out of the MAC, so the CRLF inserted after the XML
			// declaration and the platform line endings do not change the signature. For example,
			// "<a>\r\n<b/>" and "<a><b/>" give the same hash.
			for (int i = 0; i < data.length; i++) {
				// skip the line/carriage feed
				if (data[i] != '\r' && data[i] != '\n') {
					mac.update(data[i]);
				}
			}

			return Base64Utils.encodeToString(mac.doFinal());
		} catch (IllegalStateException e) {
			throw new sslvpnException(
					SSLVPN_RESULT.INTERNAL_ERROR,
					"Unable to calculate signature(state)");
		} catch (InvalidKeyException e) {
			throw new sslvpnException(
					SSLVPN_RESULT.INTERNAL_ERROR,
					"Unable to calculate signature(key)");
		} catch (NoSuchAlgorithmException e) {
			throw new sslvpnException(
					SSLVPN_RESULT.INTERNAL_ERROR,
					"Unable to calculate signature(algorithm)");
		}
	}

   /*
	 * validateXML performs validation steps on the XML template which is not
	 * performed via schema validation.
	 */
	private static void validateXML(Element templateRootDOM)
			throws sslvpnException {

		/*
		 * soldto must be numeric and < 11 chars
		 */
		Node child;
		NodeList nList = templateRootDOM.getElementsByTagName(MANDATORY_SOLDTO);
		// The soldto check runs only when exactly one soldto element exists. With none or several,
		// the template passes this step.
		if (nList.getLength() == 1) {
			child = nList.item(0);
			child = child.getFirstChild();
			if (child == null) {
				throw new sslvpnException(
						SSLVPN_RESULT.INVALID_XML_FILE,
						"Template missing soldto value.");
			}

			// check whether soldto is valid
			Text data = (Text) child;
			if (validateSoldto(data.getData().trim()) == false) {
				throw new sslvpnException(
						SSLVPN_RESULT.INVALID_XML_FILE,
						"Template soldto must be numeric and a maximum of 10 characters.");
			}
		}
	}

	private static boolean validateSoldto(String soldto)
			throws sslvpnException {

		// soldto must be 1 to 10 characters, all digits: "0123456789" passes, while "" and
		// "12345678901" fail.
		if (soldto.length() == 0 || soldto.length() > 10) {
			return false;
		}

		for (int i = 0; i < soldto.length(); i++) {
			if (Character.isDigit(soldto.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}

	/*
	 * validateProperties performs basic validation on the template and
	 * properties file.
	 */
	private static void validateProperties(SSLVPNProps templateProperties,
			Element templateRootDOM) throws sslvpnException {
		/*
		 * soldto must exist within the properties file
		 */
		if (templateProperties.getValue(MANDATORY_SOLDTO) == null) {
			throw new sslvpnException(
					SSLVPN_RESULT.INVALID_PROP_FILE_MANDITORY_FIELD_MISSING,
					"Property file missing soldto.");
		}

		// check whether soldto is valid
		if (validateSoldto(templateProperties.getValue(MANDATORY_SOLDTO)) == false) {
			throw new sslvpnException(
					SSLVPN_RESULT.INVALID_PROP_FILE,
					"Template soldto must be numeric and a maximum of 10 characters.");
		}

		// verify the size of SNMP device ID
		String id = templateProperties
				.getValue(OPTIONAL_SNMP_DEVICEID);
		if (id != null
				&& id.length() > OPTIONAL_SNMP_DEVICEID_LEN) {
			throw new sslvpnException(
					SSLVPN_RESULT.INVALID_PROP_FILE,
					"Property file SNMP DeviceID length > "
							+ Integer.toString(OPTIONAL_SNMP_DEVICEID_LEN)
							+ ".");	
		}
		
		// check whether we have the <Service> ( we can have zero)
		NodeList nList = templateRootDOM.getElementsByTagName(SERVICE_TAG);
		int nListLen = nList.getLength();

		// For each service within the template file...
		for (int i = 0; i < nListLen; i++) {
			Node tNode = nList.item(i);
			if (tNode.getNodeType() == Node.ELEMENT_NODE) {
				// The service name is the text of the Name element of the
				// service.
				String serviceName = ((Text) ((Element) tNode).getElementsByTagName(SERVICE_NAME_TAG)
						.item(0).getFirstChild()).getData().trim();

				// Every Service in the template needs that service in the properties file, plus an
				// AccountName of at most 33 characters and a Password of at most 31 characters.
				if (templateProperties.serviceExists(serviceName) == false) {
					throw new sslvpnException(
							SSLVPN_RESULT.INVALID_XML_FILE_SERVICE_MISSING,
							"Template service " + serviceName
									+ " not found in properties file");
				}

				/*
				 * account name must be found in props file for each service and
				 * must be 33 chars or less
				 */
				String acctname = templateProperties
						.getValue(serviceName + "."
								+ MANDATORY_SERVICE_ACCT_NAME);
				// If account name does not exists or > allowed length ==>
				// FAILURE
				if (acctname == null
						|| acctname.length() > MANDATORY_SERVICE_ACCT_NAME_LEN) {
					throw new sslvpnException(
							SSLVPN_RESULT.INVALID_PROP_FILE_MANDITORY_FIELD_MISSING,
							"Property file missing Service "
									+ serviceName
									+ " account name or length > "
									+ Integer
											.toString(MANDATORY_SERVICE_ACCT_NAME_LEN)
									+ ".");
				}

				/*
				 * password must be found in props file and must be 31 chars or
				 * less
				 */
				String password = templateProperties
						.getValue(serviceName + "."
								+ MANDATORY_SERVICE_ACCT_PASSWORD);
				// If password does not exists or > allowed length ==> FAILURE
				if (password == null
						|| password.length() > MANDATORY_SERVICE_ACCT_PASSWORD_LEN) {
					throw new sslvpnException(
							SSLVPN_RESULT.INVALID_PROP_FILE_MANDITORY_FIELD_MISSING,
							"Property file missing Service "
									+ serviceName
									+ " password or length > "
									+ Integer
											.toString(MANDATORY_SERVICE_ACCT_PASSWORD_LEN)
									+ ".");
				}

				/*
				 * if server address is specified it must be 33 chars or less
				 */
				String serveraddr = templateProperties
						.getValue(serviceName + "."
								+ OPTIONAL_SERVER_ADDRESS);
				// If server address is specified and > allowed length ==>
				// FAILURE
				if (serveraddr != null) {
					if (serveraddr.length() > OPTIONAL_SERVER_ADDRESS_LEN) {
						throw new sslvpnException(
								SSLVPN_RESULT.INVALID_PROP_FILE,
								"Property file Service Server Address "
										+ serveraddr
										+ "  length > "
										+ Integer
												.toString(OPTIONAL_SERVER_ADDRESS_LEN)
										+ ".");
					}
					
					// A ServerAddress key that is present must not be empty, even though an empty
					// value passes the length check.
					if (serveraddr.isEmpty() == true) {
						throw new sslvpnException(
								SSLVPN_RESULT.INVALID_PROP_FILE,
								"Property file Service Server Address cannot be blank.");
					}
				}

				/*
				 * optional sessionmode, if in props file, must be one of the
				 * enums
				 */
				String sessionMode = templateProperties.getValue(serviceName
						+ "." + OPTIONAL_SESSION_MODE);
				// SessionMode, if present, must be exactly always_on, event_based or periodic
				// (case-sensitive). InFallBack below must be exactly true or false.
				if (sessionMode != null
						&& !"always_on".equals(sessionMode)
						&& !"event_based".equals(sessionMode)
						&& !"periodic".equals(sessionMode)) {

					throw new sslvpnException(
							SSLVPN_RESULT.INVALID_PROP_FILE,
							"Property file Service Session Mode "
									+ sessionMode + "  invalid value.");
				}

				/*
				 * optional infallback, if in props file, must be true or false
				 */
				String infallback = templateProperties.getValue(serviceName
						+ "." + OPTIONAL_INFALLBACK);
				if (infallback != null && !"true".equals(infallback)
						&& !"false".equals(infallback)) {
					throw new sslvpnException(
							SSLVPN_RESULT.INVALID_PROP_FILE,
							"Property file Service InFallBack " + infallback
									+ "  invalid value.");
				}
			}
		}
	}

	/*
	 * Main entry point of sslvpnOnboarding. Parses the command line parameters.
	 * Initialises the template file & properties file, creates file using the
	 * public key.
	 */
	public static void main(String[] args) {

		// file names from the command line.
		String propFileName = null;
		String templateFileName = null;
		String outputFileName = null;
		String inventoryFileName = null;
		String keyFileName = null;

		int length = args.length;
		if (length == 0) {
			// no arguments were passed in
			printUsage();
			return;
		}
		// Flags are matched ignoring case. A flag at the end with no value after it is ignored, a
		// repeated flag keeps the last value, and unknown arguments are skipped.
		for (int i = 0; i < length; ++i) {
			if (PROP_FILE_ID.equalsIgnoreCase(args[i])) {
				if ((i + 1) < length) {
					propFileName = args[++i];
				}
			} else if (TEMPLATE_FILE_ID.equalsIgnoreCase(args[i])) {
				if ((i + 1) < length) {
					templateFileName = args[++i];
				}
			} else if (INVENTORY_FILE_ID.equalsIgnoreCase(args[i])) {
				if ((i + 1) < length) {
					inventoryFileName = args[++i];
				}
			} else if (KEY_FILE_ID.equalsIgnoreCase(args[i])) {
				if ((i + 1) < length) {
					keyFileName = args[++i];
				}
			} else if (OUTPUT_FILE_ID.equalsIgnoreCase(args[i])) {
				if ((i + 1) < length) {
					outputFileName = args[++i];
				}
			} else if (NO_SIGN_ID.equalsIgnoreCase(args[i])) {
				// no sign is supported
				noSign = true;
			} else if ("-help".equalsIgnoreCase(args[i])) {
				printUsage();
				return;
			}
		}

		// Generate the onboarding file
		try {
			// Exactly one of -i and -k must be given.
			if (inventoryFileName == null && keyFileName == null) {
				System.out
						.println("Please specify either a Key File or an Inventory File containing IPO's public KEY.");
				System.out
						.println(SSLVPN_RESULT.KEY_FILE_REQUIRED);
				printUsage();
				return;
			}

			if (inventoryFileName != null && keyFileName != null) {
				System.out
						.println("Please specify either a Key File or an Inventory File containing IPO's public KEY, not both!");
				System.out
						.println(SSLVPN_RESULT.KEY_FILE_REQUIRED);
				printUsage();
				return;
			}

			/*
			 * Initialise the IPO's public key for the onboarding object.
			 */
			PublicKey pubKey;
			// Returns null after printing its own error result, which is why the message below
			// follows it.
			pubKey = initPubKey(inventoryFileName, keyFileName);
			if (pubKey != null) {
				// at this point we have the public key so generate the
				// onboarding xml file
				generateSSLVPN(pubKey, templateFileName, outputFileName,
						propFileName, false);
			} else {
				System.out
						.println("The public key could not be parsed.");
				System.out
						.println(SSLVPN_RESULT.KEY_FILE_REQUIRED);
				printUsage();
				return;
			}

			// success print out the result.
			System.out.println(SSLVPN_RESULT.SUCCESS);
		} catch (sslvpnException sslex) {
			System.out.println(sslex.getMessage());
			System.out.println(sslex.getError());
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			System.out.println(SSLVPN_RESULT.INTERNAL_ERROR);
		}
	}

	private static void printUsage() {
		System.out.println("sslvpnOnboarding - " + Version.versionString);
		System.out.println("Generates an SSLVPN OnBoarding XML file for IPOFFICE.\r\n");
		System.out.println("Usage:");
		System.out
				.println("- sslvpnOnboarding -t <template file> -i <inventory file> -o <output file> [-p <properties file> ]");
		System.out
				.println("  Example: sslvpnOnboarding -t sslvpn_template.xml -i inventory.xml -o onboarding_file.xml  -p sslvpn.properties\r\n");
		System.out
				.println("- sslvpnOnboarding -t <template file> -k <key file> -o <output file> [-p <properties file> ]");
		System.out
				.println("  Example: sslvpnOnboarding -t sslvpn_template.xml -k key.pem -o onboarding_file.xml -p sslvpn.properties");
	}
}
