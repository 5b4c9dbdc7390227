/*
 * Runs sslvpnOnboarding.main in-process with System.out captured, against one RSA key pair that
 * keytool makes once. The certificate reaches the tool either inside an inventory XML (-i) or as a
 * PEM file (-k). The matching private key lets the tests decrypt the values and the signature the
 * tool writes. Output files are split at the first CRLF into a DigitalSignature line and the XML
 * body. The last printed line of each run is its numeric result code, and a static flag is reset
 * after every test because all tests share the class.
 */
package com.jaltatia.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class sslvpnOnboardingTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String TEMPLATE = "templates/sslvpn_template.xml";
	private static String pem;
	private static String inventory;
	private static String properties;
	private static PrivateKey privateKey;

	@BeforeClass
	public static void makeKeyMaterial() throws Exception {
		File store = new File(tmp.getRoot(), "ipo.p12");
		File cert = new File(tmp.getRoot(), "key.pem");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		exec(keytool, "-genkeypair", "-alias", "ipo", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ipo",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret");
		exec(keytool, "-exportcert", "-rfc", "-alias", "ipo", "-keystore", store.getPath(), "-storepass", "secret",
				"-file", cert.getPath());
		pem = cert.getPath();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "secret".toCharArray());
		}
		privateKey = (PrivateKey) ks.getKey("ipo", "secret".toCharArray());
		// The PEM text goes inside an IdentityCertificate element of type
		// DefaultIdentityCertificate, which is where the -i option finds the key.
		inventory = write("inventory.xml", "<?xml version=\"1.0\"?>\n<inventory><IdentityCertificates>\n"
				+ "<IdentityCertificate type=\"DefaultIdentityCertificate\">\n" + Files.readString(cert.toPath())
				+ "</IdentityCertificate></IdentityCertificates></inventory>\n");
		// The Password value itself contains '=', and the tests expect it back whole as pass=1.
		properties = write("sslvpn.properties", "# test\nsoldto=4711\nVPN_Service.Name=BP_SUPPORT\n"
				+ "VPN_Service.AccountName=acct1\nVPN_Service.Password=pass=1\n");
	}

	@After
	public void clearNoSign() {
		// main sets the static flag and never clears it
		sslvpnOnboarding.noSign = false;
	}

	@Test
	public void inventoryKeySignsAndEncrypts() throws Exception {
		String out = out("out1.xml");
		// A final printed line of "0" means success; here the key comes from the inventory.
		assertEquals("0", lastLine(run("-t", TEMPLATE, "-i", inventory, "-o", out, "-p", properties)));

		String file = Files.readString(new File(out).toPath());
		// The signature line ends at the first CRLF, and the rest is parsed on its own as the XML
		// body.
		int eol = file.indexOf("\r\n");
		String signature = file.substring(0, eol);
		String body = file.substring(eol + 2);
		assertTrue(signature.matches("<DigitalSignature>[A-Za-z0-9+/=]+</DigitalSignature>"));
		Document doc = parse(body);
		assertEquals("4711", text(doc, "soldto"));
		// The tool sets formatversion 2 and a UTC datestamp of the form yyyy-MM-ddTHH:mm:ssZ.
		assertEquals("2", text(doc, "formatversion"));
		assertTrue(text(doc, "datestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertEquals("BP_SUPPORT", text(doc, "Name"));
		assertEquals("acct1", decrypt(text(doc, "AccountName")));
		assertEquals("pass=1", decrypt(text(doc, "Password")));

		// the signature is the HMAC of the body without CR and LF, keyed by the encrypted password
		Mac mac = Mac.getInstance("HmacSHA256");
		// The HMAC key is the Base64 text of the Password element as UTF-8 bytes. The signature
		// line holds that HMAC in Base64, encrypted with the RSA key.
		mac.init(new SecretKeySpec(text(doc, "Password").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String hash = Base64.getEncoder().encodeToString(
				mac.doFinal(body.replace("\r", "").replace("\n", "").getBytes(StandardCharsets.UTF_8)));
		assertEquals(hash, decrypt(signature.replaceAll("</?DigitalSignature>", "")));
	}

	@Test
	public void pemKeyFileEndingInLineBreak() throws Exception {
		// The PEM from keytool ends in a newline, so this run shows that a trailing line break in
		// the -k file is accepted.
		assertTrue(Files.readString(new File(pem).toPath()).endsWith("\n"));
		String out = out("out2.xml");
		assertEquals("0", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out, "-p", properties)));
		Document doc = parse(Files.readString(new File(out).toPath()).split("\r\n", 2)[1]);
		assertEquals("4711", text(doc, "soldto"));
		assertEquals("acct1", decrypt(text(doc, "AccountName")));
	}

	@Test
	public void noSignWritesPlainValues() throws Exception {
		String out = out("out3.xml");
		// With -nosign the signature element is empty and the values are written in clear text.
		assertEquals("0", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out, "-p", properties, "-nosign")));
		String[] file = Files.readString(new File(out).toPath()).split("\r\n", 2);
		assertEquals("<DigitalSignature></DigitalSignature>", file[0]);
		Document doc = parse(file[1]);
		assertEquals("4711", text(doc, "soldto"));
		assertEquals("acct1", text(doc, "AccountName"));
		assertEquals("pass=1", text(doc, "Password"));
	}

	@Test
	public void usageAndErrorsPrintMessageAndCode() throws Exception {
		assertTrue(run().contains("Usage:"));
		assertTrue(run("-help").contains("Usage:"));

		String bad = write("bad.properties", "soldto=12a\nVPN_Service.AccountName=a\nVPN_Service.Password=b\n");
		// soldto "12a" is not numeric and gives code 8.
		assertEquals("8", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out("e1.xml"), "-p", bad)));

		String other = write("other.properties", "soldto=12\nOther.AccountName=a\nOther.Password=b\n");
		// With no VPN_Service keys in the properties, the tool names the missing service and gives
		// code 12.
		String out = run("-t", TEMPLATE, "-k", pem, "-o", out("e2.xml"), "-p", other);
		assertTrue(out.contains("Template service VPN_Service not found in properties file"));
		assertEquals("12", lastLine(out));

		String longName = write("long.properties", "soldto=12\nVPN_Service.AccountName=" + "a".repeat(34)
				+ "\nVPN_Service.Password=b\n");
		// A 34-character AccountName gives code 10, so the accepted length is below 34.
		assertEquals("10", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out("e3.xml"), "-p", longName)));

		String mode = write("mode.properties", "soldto=12\nVPN_Service.AccountName=a\nVPN_Service.Password=b\n"
				+ "VPN_Service.SessionMode=sometimes\n");
		// An unknown SessionMode value gives code 8, the same code as a bad soldto.
		assertEquals("8", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out("e4.xml"), "-p", mode)));

		String notTemplate = write("other.xml", "<?xml version=\"1.0\"?>\n<other>\n<soldto>1</soldto>\n</other>\n");
		// An XML file that is not the template gives code 11, the same code as the 11-digit soldto
		// below.
		assertEquals("11", lastLine(run("-t", notTemplate, "-k", pem, "-o", out("e5.xml"))));

		// A missing inventory prints "Could not open file:" with 17, then 2 as the fourth output
		// line, so this case gives two codes.
		out = run("-t", TEMPLATE, "-i", out("missing.xml"), "-o", out("e6.xml"));
		assertTrue(out.contains("Could not open file:") && out.contains("\n17"));
		assertEquals("2", out.split("\\R")[3]);

		// A -p path that does not exist gives code 4.
		assertEquals("4", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out("e7.xml"), "-p", out("none"))));
	}

	@Test
	public void templateValuesStayWithoutProperties() throws Exception {
		String out = out("plain.xml");
		// Without -p the template values stay unchanged, e.g. Name VPN_Service and AccountName
		// ACCOUNT.
		assertEquals("0", lastLine(run("-t", TEMPLATE, "-k", pem, "-o", out)));
		Document doc = parse(Files.readString(new File(out).toPath()).split("\r\n", 2)[1]);
		assertEquals("VPN_Service", text(doc, "Name"));
		assertEquals("ACCOUNT", text(doc, "AccountName"));

		String soldto = write("soldto.xml", Files.readString(new File(TEMPLATE).toPath())
				.replace("<soldto>0</soldto>", "<soldto>12345678901</soldto>"));
		assertEquals("11", lastLine(run("-t", soldto, "-k", pem, "-o", out("e8.xml"))));
	}

	/**
	 * main prints to System.out, so the stream is swapped for a buffer and restored in finally
	 * even if main throws. This is why these runs must not happen in parallel.
	 */
	private static String run(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			sslvpnOnboarding.main(args);
		} finally {
			System.setOut(console);
		}
		return buffer.toString();
	}

	private static String lastLine(String out) {
		// trim drops the trailing line break, so the last element is the last printed line; \R
		// matches both CRLF and LF.
		String[] lines = out.trim().split("\\R");
		return lines[lines.length - 1];
	}

	/**
	 * Decrypts with the private key made in setup and returns the UTF-8 text before the final zero
	 * byte.
	 */
	private String decrypt(String base64) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64));
		// values are encrypted with a zero terminator
		assertEquals(0, plain[plain.length - 1]);
		return new String(plain, 0, plain.length - 1, StandardCharsets.UTF_8);
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static String text(Document doc, String tag) {
		// Reads the first element with that tag anywhere in the document. A missing tag gives null
		// from item(0), so the test ends with a NullPointerException.
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String out(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private static String write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.writeString(file.toPath(), content);
		return file.getPath();
	}

	private static void exec(String... command) throws Exception {
		// inheritIO shows keytool's output in the test log, and a nonzero exit fails class setup.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
