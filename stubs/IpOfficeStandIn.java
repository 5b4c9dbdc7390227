/*
 * Stand-in for an IP Office: not the device, only what sslvpnOnboardingExpress, GetInventoryHelloWorld
 * and SendAndApplyOnboardingHelloWorld call of its web service, so that they can run on this machine.
 *
 * Start: java stubs/IpOfficeStandIn.java [admin account] [admin password]   (default Administrator Administrator)
 *
 * It listens on https://127.0.0.1:8443 with a self-signed certificate that it makes at start with
 * keytool, checks HTTP Basic credentials, and serves:
 *   GET  /ws/inventory.xml                   an inventory holding its certificate as the default identity certificate
 *   POST /ws/filesys?type=file&file=NAME     a multipart upload (part binaryFile), kept in memory under NAME
 *   POST /ws/admin/on_boarding?file=NAME     status 1 when NAME was uploaded, else status 0 with an error
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class IpOfficeStandIn {

	private static final String HOST = "127.0.0.1";
	private static final int PORT = 8443;

	// uploaded files by name
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public static void main(String[] args) throws Exception {
		final String account = args.length > 0 ? args[0] : "Administrator";
		final String password = args.length > 1 ? args[1] : "Administrator";

		// self-signed key pair, made fresh at every start
		char[] storePass = "standin".toCharArray();
		File dir = java.nio.file.Files.createTempDirectory("ipoffice").toFile();
		File store = new File(dir, "standin.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "ipoffice", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + HOST, "-validity", "365",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(storePass))
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, storePass);
		}
		store.delete();
		dir.delete();
		Certificate cert = keyStore.getCertificate("ipoffice");
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----";
		final String inventory = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<inventory>\n<IdentityCertificates>\n"
				+ "<IdentityCertificate type=\"DefaultIdentityCertificate\">\n" + pem + "\n</IdentityCertificate>\n"
				+ "</IdentityCertificates>\n</inventory>\n";

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		BasicAuthenticator auth = new BasicAuthenticator("IP Office") {
			@Override
			public boolean checkCredentials(String user, String pwd) {
				return account.equals(user) && password.equals(pwd);
			}
		};

		context(server, auth, "/ws/inventory.xml", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, inventory);
			}
		});
		context(server, auth, "/ws/filesys", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String name = param(ex, "file");
				byte[] content = filePart(ex);
				if (name == null || content == null) {
					reply(ex, error(1, "no file in the request"));
					return;
				}
				files.put(name, content);
				reply(ex, "<response status=\"1\"/>");
			}
		});
		context(server, auth, "/ws/admin/on_boarding", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String name = param(ex, "file");
				if (name == null || !files.containsKey(name)) {
					reply(ex, error(2, "file " + name + " was not uploaded"));
					return;
				}
				reply(ex, "<response status=\"1\"/>");
			}
		});
		server.start();
		System.out.println("IP Office stand-in listening on https://" + HOST + ":" + PORT);
	}

	private static void context(HttpsServer server, BasicAuthenticator auth, String path, final HttpHandler handler) {
		HttpContext context = server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
				handler.handle(ex);
			}
		});
		context.setAuthenticator(auth);
	}

	private static String error(int code, String desc) {
		return "<response status=\"0\"><error><error_code>" + code + "</error_code><error_desc>" + desc
				+ "</error_desc></error></response>";
	}

	private static String param(HttpExchange ex, String key) {
		String query = ex.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return pair.substring(key.length() + 1);
				}
			}
		}
		return null;
	}

	// content of the multipart/form-data part named binaryFile, or null
	private static byte[] filePart(HttpExchange ex) throws java.io.IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String delimiter = "--" + type.substring(at + 9).trim();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(body);
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
		String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"binaryFile\"");
		int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
		int end = start < 0 ? -1 : text.indexOf("\r\n" + delimiter, start);
		if (end < 0) {
			return null;
		}
		return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void reply(HttpExchange ex, String xml) throws java.io.IOException {
		byte[] data = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}
