package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Valvanor.Helper.Authorization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands that need no server, run through Valvanor_2.main on a configured directory whose
 * keys are made with Crypto as Context.generateKey makes them.
 */
public class CommandLineTest {

	static Crypto merchant = new Crypto();
	static Crypto service = new Crypto();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	String dir;

	@BeforeClass
	public static void makeKeys() throws ModuleException {
		merchant.generateKeyPair();
		service.generateKeyPair();
	}

	@Before
	public void configure() throws IOException {
		dir = folder.getRoot().getPath();
		write(dir, "config.xml", "<IDP VTURL=\"https://pay.test/vt\"/>");
		write(dir, "keys/current", "0-1-test");
		write(dir, "keys/private/0-1-test", merchant.getPrivateKeyPKCS1());
		write(dir, "keys/public/0-1-test", merchant.getPublicKeyPKCS1());
		write(dir, "keys/public/vt-1", service.getPublicKeyPKCS1());
	}

	static void write(String dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * What Valvanor_2.main prints to standard output.
	 */
	static String run(String[] args) {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Valvanor_2.main(args);
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void helpPrintsUsageAndNoArgumentPrintsError() {
		assertTrue(run(new String[] { "-h" }).contains("java -jar valvanor.jar -attr --path"));
		assertTrue(run(new String[0]).startsWith("Error: not enough parameters specified;"));
	}

	@Test
	public void defaultAttributesGoIntoTheSignedPayInitUrl() throws Exception {
		run(new String[] { "-attr", "-p", dir, "-a", "DELIVERY", "no", "-a", "SUCCESSLINK", "https://shop.test/ok?a=1&b=2" });
		String defaults = read(new File(dir, "default.xml"));
		assertTrue(defaults, defaults.contains("DELIVERY=\"no\"") && defaults.contains("SUCCESSLINK=\"https://shop.test/ok?a=1&amp;b=2\""));

		String url = run(new String[] { "-payinit", "-p", dir, "-a", "AMOUNT", "1560" });
		assertTrue(url, url.startsWith("https://pay.test/vt?DATA="));
		String data = URLDecoder.decode(url.substring(url.indexOf("DATA=") + 5, url.indexOf("&SIGNATURE=")), "UTF-8");
		Xml payInit = new Xml();
		payInit.getXml(data);
		assertEquals("PayInit", payInit.getAttribute("MSGTYPE"));
		assertEquals("0-1-test", payInit.getAttribute("KEYID"));
		assertEquals("no", payInit.getAttribute("DELIVERY"));
		assertEquals("1560", payInit.getAttribute("AMOUNT"));
		assertEquals("https://shop.test/ok?a=1&b=2", payInit.getAttribute("SUCCESSLINK"));
		String signature = url.substring(url.indexOf("&SIGNATURE=") + 11);
		assertTrue(merchant.verify(data, merchant.getPublicKeyPKCS1(), signature));
	}

	@Test
	public void payInitPostCarriesUrlDataAndSignature() throws Exception {
		Xml post = new Xml();
		post.getXml(run(new String[] { "-getpayinitpost", "-p", dir, "-a", "AMOUNT", "1560" }));
		assertEquals("https://pay.test/vt", post.getAttribute("Url"));
		assertTrue(post.getAttribute("Data").contains("AMOUNT=\"1560\""));
		assertTrue(merchant.verify(post.getAttribute("Data"), merchant.getPublicKeyPKCS1(), post.getAttribute("Signature")));
	}

	@Test
	public void payConfirmIsVerifiedPrintedAndSaved() throws Exception {
		String data = "<IDP MSGTYPE=\"PayConfirm\" KEYID=\"vt-1\" ID=\"T1\" TOKEN=\"t\" NAME=\"A &amp; B\"/>";
		String signature = service.sign(data, service.getPrivateKeyPKCS1());
		String printed = run(new String[] { "-payconfirm", "-p", dir, "-d", URLEncoder.encode(data, "UTF-8"), "-s", signature });
		assertTrue(printed, printed.contains("ID=\"T1\"") && printed.contains("NAME=\"A &amp; B\""));

		File saved = new File(dir, "confirmed.xml");
		run(new String[] { "-payconfirm", "-p", dir, "-d", URLEncoder.encode(data, "UTF-8"), "-s", signature, "-of", saved.getPath() });
		assertEquals(printed, read(saved));

		String tampered = URLEncoder.encode(data.replace("T1", "T2"), "UTF-8");
		assertEquals("VerifyPayConfirm: invalid signature\n", run(new String[] { "-payconfirm", "-p", dir, "-d", tampered, "-s", signature }));
	}

	@Test
	public void authorizationHelperFormatsCardAndAccountData() throws ModuleException {
		Authorization authorization = new Authorization(dir);
		authorization.setCardExpire(3, 2009);
		assertEquals("0309", authorization.getCardExpire());
		authorization.setDirectDebitELV("12345", "1234567");
		assertEquals(";5901234567=0000012345", authorization.getAttribute("TRACK2"));
		Valvanor.Helper.URLDecoder.main(new String[0]);
	}

	@Test
	public void argumentErrorsArePrinted() {
		assertEquals("ERROR: required parameter --path is missing\n", run(new String[] { "-payinit", "-a", "AMOUNT", "1" }));
		assertEquals("invalid parameter format\n", run(new String[] { "-payinit", "-p", dir, "-a", "AMOUNT" }));
		assertEquals("invalid parameter format\n", run(new String[] { "-payconfirm", "-d", "x", "-s", "y", "-p" }));
		assertEquals("ERROR: specify either --filename or --identifier (optional --token)\n",
			run(new String[] { "-capt", "-p", dir, "-if", "x.xml", "-i", "1" }));
	}
}
