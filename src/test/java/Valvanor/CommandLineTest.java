/*
 * Tests the command-line program without a network service: run calls Valvanor_2.main in this JVM
 * and captures standard output, and runAlone starts another JVM for commands that end with an exit
 * code. Each test gets a fresh temporary directory holding config.xml, the key id in keys/current,
 * the merchant's private and public key under that id and the service's public key under vt-1. The
 * two key pairs are made once for the class; the merchant's signs outgoing requests and the
 * service's signs the PayConfirm that the client must verify.
 */
package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Valvanor.Helper.Authorization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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

	/**
	 * A new folder per test, so files written by one test, such as default.xml or a changed
	 * config.xml, do not reach another.
	 */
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
		// keys/current holds the key id that names the files under keys/private and keys/public.
		write(dir, "keys/current", "0-1-test");
		write(dir, "keys/private/0-1-test", merchant.getPrivateKeyPKCS1());
		write(dir, "keys/public/0-1-test", merchant.getPublicKeyPKCS1());
		write(dir, "keys/public/vt-1", service.getPublicKeyPKCS1());
	}

	static void write(String dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		// Names such as keys/private/0-1-test need their directories made first.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * The URL-decoded value of the url's query parameter, as a web server hands it on.
	 */
	static String parameter(String url, String name) throws IOException {
		// The value runs from after the first name= to the next '&' or the end, so an '&' inside a
		// value must arrive percent-encoded; for a url ending in DATA=%3CIDP%2F%3E&SIGNATURE=ab,
		// DATA gives <IDP/>.
		String value = url.substring(url.indexOf(name + "=") + name.length() + 1);
		return URLDecoder.decode(value.indexOf('&') < 0 ? value : value.substring(0, value.indexOf('&')), "UTF-8");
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
			// Restoring standard output in finally keeps later tests printing normally even when
			// main throws.
			System.setOut(saved);
		}
		return out.toString();
	}

	/**
	 * What Valvanor_2.main prints in a JVM of its own, which must end with the given exit code: a
	 * command that fails ends its JVM. No host is left out of the proxy options there, so a proxy
	 * on this machine is used.
	 */
	static String runAlone(String[] args, int exitCode) throws Exception {
		// The classpath target/classes is relative, so the tests must run from the project
		// directory with compiled classes.
		List command = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
			"-Dhttp.nonProxyHosts=", "-cp", "target/classes", "Valvanor.Valvanor_2" }));
		command.addAll(Arrays.asList(args));
		// Standard error goes to the test's own console; only standard output is returned.
		Process program = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = program.getInputStream();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe.
		for (int c = in.read(); c >= 0; c = in.read()) out.write(c);
		// On a wrong exit code the captured output serves as the failure message.
		assertEquals(out.toString(), exitCode, program.waitFor());
		return out.toString();
	}

	@Test
	public void helpPrintsUsageAndNoOrUnknownCommandFails() throws Exception {
		// -h returns normally and can run in this JVM; no arguments and an unknown command both
		// end with exit code 1, the unknown one printing nothing.
		assertTrue(run(new String[] { "-h" }).contains("java -jar valvanor.jar -attr --path"));
		assertTrue(runAlone(new String[0], 1).startsWith("Error: not enough parameters specified;"));
		assertEquals("", runAlone(new String[] { "-nonsense" }, 1));
	}

	@Test
	public void defaultAttributesGoIntoTheSignedPayInitUrl() throws Exception {
		// -attr writes the given attributes to default.xml, escaping the '&' of the link as &amp;.
		run(new String[] { "-attr", "-p", dir, "-a", "DELIVERY", "no", "-a", "SUCCESSLINK", "https://shop.test/ok?a=1&b=2" });
		String defaults = read(new File(dir, "default.xml"));
		assertTrue(defaults, defaults.contains("DELIVERY=\"no\"") && defaults.contains("SUCCESSLINK=\"https://shop.test/ok?a=1&amp;b=2\""));

		// The PayInit starts from default.xml, adds AMOUNT and takes its URL base from VTURL in
		// config.xml.
		String url = run(new String[] { "-payinit", "-p", dir, "-a", "AMOUNT", "1560" });
		assertTrue(url, url.startsWith("https://pay.test/vt?DATA="));
		String data = parameter(url, "DATA");
		Xml payInit = new Xml();
		payInit.getXml(data);
		assertEquals("PayInit", payInit.getAttribute("MSGTYPE"));
		// KEYID comes from keys/current, and the link reads back with its '&' unescaped.
		assertEquals("0-1-test", payInit.getAttribute("KEYID"));
		assertEquals("no", payInit.getAttribute("DELIVERY"));
		assertEquals("1560", payInit.getAttribute("AMOUNT"));
		assertEquals("https://shop.test/ok?a=1&b=2", payInit.getAttribute("SUCCESSLINK"));
		String signature = parameter(url, "SIGNATURE");
		// The signature covers exactly the decoded DATA text and checks against the merchant's
		// public key.
		assertTrue(merchant.verify(data, merchant.getPublicKeyPKCS1(), signature));
	}

	@Test
	public void payInitPostCarriesUrlDataAndSignature() throws Exception {
		Xml post = new Xml();
		// -getpayinitpost prints an element whose Url, Data and Signature attributes carry the
		// same parts as the URL.
		post.getXml(run(new String[] { "-getpayinitpost", "-p", dir, "-a", "AMOUNT", "1560" }));
		assertEquals("https://pay.test/vt", post.getAttribute("Url"));
		assertTrue(post.getAttribute("Data").contains("AMOUNT=\"1560\""));
		assertTrue(merchant.verify(post.getAttribute("Data"), merchant.getPublicKeyPKCS1(), post.getAttribute("Signature")));
	}

	@Test
	public void payConfirmIsVerifiedPrintedAndSaved() throws Exception {
		// KEYID vt-1 selects the service key written in configure; the &amp; and the + check that
		// the text reaches the verifier unchanged.
		String data = "<IDP MSGTYPE=\"PayConfirm\" KEYID=\"vt-1\" ID=\"T1\" TOKEN=\"t\" NAME=\"A &amp; B+C\"/>";
		String signature = service.sign(data, service.getPrivateKeyPKCS1());
		String printed = run(new String[] { "-payconfirm", "-p", dir, "-d", data, "-s", signature });
		assertTrue(printed, printed.contains("ID=\"T1\"") && printed.contains("NAME=\"A &amp; B+C\""));

		File saved = new File(dir, "confirmed.xml");
		run(new String[] { "-payconfirm", "-p", dir, "-d", data, "-s", signature, "-of", saved.getPath() });
		// With -of the same text that was printed goes to the file.
		assertEquals(printed, read(saved));

		// Changing the ID breaks the signature; the failure ends the JVM with its message on
		// standard output, hence runAlone.
		String tampered = data.replace("T1", "T2");
		assertEquals("VerifyPayConfirm: invalid signature\n", runAlone(new String[] { "-payconfirm", "-p", dir, "-d", tampered, "-s", signature }, 1));
	}

	@Test
	public void authorizationHelperFormatsCardAndAccountData() throws ModuleException {
		Authorization authorization = new Authorization(dir);
		// Month 3 of 2009 is kept as MMYY, 0309.
		authorization.setCardExpire(3, 2009);
		assertEquals("0309", authorization.getCardExpire());
		authorization.setDirectDebitELV("12345", "1234567");
		assertEquals(";5901234567=0000012345", authorization.getAttribute("TRACK2"));
		authorization.setReferral("AB12");
		authorization.setAuthFlags("8");
		assertEquals("8", authorization.getAuthFlags());
		assertEquals("AB12", authorization.getAuthCode());
		// Only checks that the decoder runs with no arguments without throwing.
		Valvanor.Helper.URLDecoder.main(new String[0]);
	}

	@Test
	public void argumentErrorsArePrinted() throws Exception {
		// A missing --path, a flag with no value, and -if together with -i each stop the command
		// with exit code 1.
		assertEquals("ERROR: required parameter --path is missing\n", runAlone(new String[] { "-payinit", "-a", "AMOUNT", "1" }, 1));
		assertEquals("invalid parameter format\n", runAlone(new String[] { "-payinit", "-p", dir, "-a", "AMOUNT" }, 1));
		assertEquals("invalid parameter format\n", runAlone(new String[] { "-payconfirm", "-d", "x", "-s", "y", "-p" }, 1));
		assertEquals("ERROR: specify either --filename or --identifier (optional --token)\n",
			runAlone(new String[] { "-capt", "-p", dir, "-if", "x.xml", "-i", "1" }, 1));
	}

	@Test
	public void proxyCredentialsGoToNoServer() throws Exception {
		// Synchronized because the handler runs on a server thread while the test thread reads the
		// list.
		final List seen = Collections.synchronizedList(new ArrayList());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				seen.add(exchange.getRequestHeaders().getFirst("Authorization"));
				// The 401 carries a Basic challenge, so a client holding credentials could answer
				// it; the assertions below check that the proxy user and password are never
				// offered to this server.
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"server\"");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
			}
		});
		server.start();
		// CAPTUREURL now points at the local server, while the proxy options name port 1 on this
		// machine.
		write(dir, "config.xml", "<IDP CAPTUREURL=\"http://127.0.0.1:" + server.getAddress().getPort() + "/capture\"/>");
		String printed = runAlone(new String[] { "-exec", "-p", dir, "-m", "Inquiry", "--proxyHost", "127.0.0.1", "--proxyPort", "1",
			"--proxyUser", "pu", "--proxyPassword", "pp" }, 1);
		server.stop(0);
		// Exactly one request reached the server and it had no Authorization header, and the 401
		// surfaced as the command's error.
		assertTrue(printed, printed.contains("Server returned HTTP response code: 401"));
		assertEquals("[null]", seen.toString());
	}
}
