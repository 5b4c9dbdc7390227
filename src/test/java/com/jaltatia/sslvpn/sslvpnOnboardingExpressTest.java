/*
 * Starts the HTTPS server in stubs/IpOfficeStandIn.java in a separate JVM, once for the class, and
 * drives sslvpnOnboardingExpress against it. The tests fetch the inventory, build an onboarding
 * file from it, upload and apply that file, and run the whole express tool as a child process on
 * parameter files. All tests share the one server and the class-wide temporary folder. The server
 * keeps uploads in memory, so an apply succeeds only for a file name sent earlier to the same
 * server process.
 */
package com.jaltatia.sslvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs that talk to an IP Office, run against the stand-in in stubs/ that these tests start.
 */
public class sslvpnOnboardingExpressTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String HOST = "127.0.0.1";
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The launcher runs the .java source file directly, and its output goes to a log in the
		// temporary folder. The relative path means the tests must run from the project root.
		standIn = new ProcessBuilder(JAVA, "stubs/IpOfficeStandIn.java").redirectErrorStream(true)
				.redirectOutput(tmp.newFile("standin.log")).start();
		// Polls up to 600 times, 100 ms apart (about a minute), until port 8443 accepts a
		// connection, since the server first runs keytool to make its key. The isAlive check ends
		// the wait early if the process has exited.
		for (int i = 0; i < 600; i++) {
			assertTrue("stand-in stopped", standIn.isAlive());
			try (Socket socket = new Socket(HOST, 8443)) {
				return;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("stand-in did not start");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	public void getInventory() throws Exception {
		File inventory = new File(tmp.getRoot(), "inventory.xml");
		StringBuilder sb = new StringBuilder();
		assertTrue(sslvpnOnboardingExpress.GetInventory(HOST, "Administrator", "Administrator", inventory.getPath(), null, sb));
		assertEquals("Successfully retrieved inventory file: " + inventory.getPath(), sb.toString());
		assertTrue(Files.readString(inventory.toPath()).contains("DefaultIdentityCertificate"));
		// other HTTPS connections of the process still check the certificate
		try {
			// Only SSLHandshakeException is caught, so a successful read or any other exception
			// fails the test.
			new URL("https://" + HOST + ":8443/ws/inventory.xml").openStream();
			fail("the stand-in's self-signed certificate was accepted");
		} catch (SSLHandshakeException expected) {
		}

		sb = new StringBuilder();
		// With a wrong password the server's Basic authentication answers 401, which must show in
		// the message. The inventory file written by the first call must be gone after this
		// failure.
		assertFalse(sslvpnOnboardingExpress.GetInventory(HOST, "Administrator", "wrong", inventory.getPath(), null, sb));
		assertTrue(sb.toString(), sb.toString().contains("401"));
		assertFalse(inventory.exists());
	}

	@Test
	public void sendAndApplyOnboarding() throws Exception {
		String inventory = new File(tmp.getRoot(), "send_inventory.xml").getPath();
		String onboarding = new File(tmp.getRoot(), "sent_onboarding.xml").getPath();
		File properties = tmp.newFile("send.properties");
		// Minimal properties: a numeric soldto, plus Name, AccountName and Password for the
		// VPN_Service entry of the template.
		Files.writeString(properties.toPath(), "soldto=42\nVPN_Service.Name=BP\nVPN_Service.AccountName=a\nVPN_Service.Password=p\n");
		assertTrue(sslvpnOnboardingExpress.GetInventory(HOST, "Administrator", "Administrator", inventory, null, new StringBuilder()));
		// The onboarding file is built from the public key in the inventory that was just fetched
		// from the server.
		sslvpnOnboarding.generateSSLVPN(sslvpnOnboarding.initPubKey(inventory, null), "templates/sslvpn_template.xml",
				onboarding, properties.getPath(), true);

		StringBuilder sb = new StringBuilder();
		assertTrue(sslvpnOnboardingExpress.SendOnBoardingFile(HOST, "Administrator", "Administrator", onboarding, null, sb));
		assertTrue(sslvpnOnboardingExpress.ApplyOnboarding(HOST, "Administrator", "Administrator", onboarding, null, sb));
		// Both calls append to one builder with no separator, so the expected text is the two
		// messages run together. The target filename is the base name of the local path.
		assertEquals("Successfully sent onboarding file to IP Office 127.0.0.1: target filename = sent_onboarding.xml"
				+ "Successfully onboarded.", sb.toString());

		sb = new StringBuilder();
		// never_sent.xml was never uploaded, so the on_boarding handler answers status 0 and
		// ApplyOnboarding returns false.
		assertFalse(sslvpnOnboardingExpress.ApplyOnboarding(HOST, "Administrator", "Administrator", "never_sent.xml", null, sb));
		assertEquals("Failed to apply onboarding xml file.", sb.toString());
	}

	@Test
	public void expressRunZipsResults() throws Exception {
		// The express run resolves templates/ against its working directory, so the template is
		// copied under a fresh folder.
		File work = tmp.newFolder("express");
		new File(work, "templates").mkdir();
		Files.copy(new File("templates/sslvpn_template.xml").toPath(), new File(work, "templates/sslvpn_template.xml").toPath());
		String params = "IP_OFFICE=127.0.0.1\nADMIN_ACCOUNT=Administrator\nREF_NUM=100\nVPN_ACCOUNT=SA1\nVPN_PASSWORD=sa1\n";
		Files.writeString(new File(work, "good.txt").toPath(), params + "ADMIN_PASSWORD=Administrator\n");
		Files.writeString(new File(work, "bad.txt").toPath(), params + "ADMIN_PASSWORD=wrong\n");

		// The first run in this folder is named 100_1 after REF_NUM and the second 100_2, so the
		// expected names depend on the order of the two runs here.
		assertTrue(express(work, "good.txt").contains("SUCCESS. Data saved in 100_1_ONBOARDED.zip"));
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(work, "sslvpn_OUTPUT/100_1_ONBOARDED.zip"))) {
			zip.stream().forEach(entry -> names.add(entry.getName()));
		}
		// The entry order is checked too. sslvpn_TEMP must be left empty after both the successful
		// and the failed run.
		assertEquals(List.of("100_1_logs.txt", "100_1_inventory.xml", "100_1_sslvpn.properties", "100_1_sslvpn_onboarding.xml"), names);
		assertEquals(0, new File(work, "sslvpn_TEMP").list().length);

		assertTrue(express(work, "bad.txt").contains("FAILED. Logs saved in 100_2_FAILED.zip"));
		assertEquals(0, new File(work, "sslvpn_TEMP").list().length);
	}

	private static String express(File work, String params) throws Exception {
		File log = new File(work, params + ".out");
		// The child loads compiled classes from target/classes, so they must be built before the
		// test runs. Exit code 0 is required even for the run with the wrong password.
		Process run = new ProcessBuilder(JAVA, "-cp", new File("target/classes").getAbsolutePath(),
				"com.jaltatia.sslvpn.sslvpnOnboardingExpress", "-f", params, "-nopause").directory(work)
				.redirectErrorStream(true).redirectOutput(log).start();
		assertEquals(0, run.waitFor());
		return Files.readString(log.toPath());
	}
}
