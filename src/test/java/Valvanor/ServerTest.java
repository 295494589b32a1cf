/*
 * Tests the commands that exchange messages with a payment server, using a server process started
 * from stubs/ValvanorServer.java for the whole class. Its setup URL is read from the process
 * output. One directory configured through -conf with that URL serves the later tests, which run
 * commands in this JVM or, when they must end with an exit code or use a proxy, in another one. A
 * local CONNECT proxy that demands Basic credentials checks that the client authenticates to it
 * and tunnels its HTTPS traffic.
 */
package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Valvanor.Helper.Authorization;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands that talk to the payment service, run through Valvanor_2.main against the stand-in
 * server of stubs/, which this class starts on a free port.
 */
public class ServerTest {

	/**
	 * A class rule, since the shared directory and the extra ones live across all tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static Process stub;
	static String setupUrl;
	static String dir;

	@BeforeClass
	public static void startStubAndConfigure() throws Exception {
		// Port 0 lets the server pick a free port; merchant and secret are the user and password
		// that -conf must present. Standard error is merged so the listening line is found in
		// either stream.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ValvanorServer.java", "0", "merchant", "secret")
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// Lines before the listening line are skipped; the setup URL is the rest of that line from
		// https: on.
		String line = out.readLine();
		while (line != null && !line.startsWith("ValvanorServer listening on ")) line = out.readLine();
		setupUrl = line.substring(line.indexOf("https:"));
		dir = newDirectory(true);
		// The shared directory accepts any certificate, and configuring it must print nothing.
		assertEquals("", CommandLineTest.run(configure(dir, "secret")));
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	static String newDirectory(boolean trustAll) throws IOException {
		String path = folder.newFolder().getPath();
		// TRUSTMANAGER 0 turns the default trust check off; without it the server's certificate is
		// refused, as the first check of the configure test shows.
		if (trustAll) CommandLineTest.write(path, "settings.xml", "<IDP TRUSTMANAGER=\"0\"/>");
		return path;
	}

	static String[] configure(String path, String password) {
		return new String[] { "-conf", "-p", path, "-r", setupUrl, "-u", "merchant", "-w", password, "-a", "DELIVERY", "no" };
	}

	@Test
	public void configureChecksCertificateAndPasswordThenWritesTheModule() throws Exception {
		// With the default trust check, configuring fails as an IO error, and a wrong password is
		// refused by the server.
		assertEquals("Setup: IO error\n", CommandLineTest.runAlone(configure(newDirectory(false), "secret"), 1));
		String path = newDirectory(true);
		assertEquals("authorization failed for this user name and password\n", CommandLineTest.runAlone(configure(path, "wrong"), 1));

		assertEquals("", CommandLineTest.run(configure(path, "secret")));
		Xml config = new Xml();
		config.getXml(CommandLineTest.read(new File(path, "config.xml")));
		// The capture URL is the setup URL with /setup replaced by /capture. The VTKEYID names a
		// public key file, and the new key id is 0-, the CUSTOMERID and a suffix.
		assertEquals(setupUrl.replace("/setup", "/capture"), config.getAttribute("CAPTUREURL"));
		assertTrue(CommandLineTest.read(new File(path, "default.xml")).contains("DELIVERY=\"no\""));
		assertTrue(new File(path, "keys/public/" + config.getAttribute("VTKEYID")).length() > 0);
		String keyid = CommandLineTest.read(new File(path, "keys/current"));
		assertTrue(keyid.startsWith("0-" + config.getAttribute("CUSTOMERID") + "-"));
		assertTrue(new File(path, "keys/private/" + keyid).length() > 0);
	}

	/**
	 * Follows the -payinit URL to the payment page and returns the Location it redirects to.
	 */
	static String payOnPaymentPage() throws Exception {
		String url = CommandLineTest.run(new String[] { "-payinit", "-p", dir, "-a", "AMOUNT", "1560", "-a", "CURRENCY", "EUR",
			"-a", "SUCCESSLINK", "https://shop.test/ok" });
		// This connection does not read settings.xml, so it gets its own context with a trust
		// manager that accepts any certificate.
		HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new MyX509TrustManager() }, null);
		page.setSSLSocketFactory(trustAll.getSocketFactory());
		// Redirects are not followed, so that the 302 and its Location can be read; the Location
		// leads to the SUCCESSLINK with the DATA and SIGNATURE of the confirmation.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		assertTrue(location, location.startsWith("https://shop.test/ok?DATA="));
		return location;
	}

	@Test
	public void paymentPageConfirmationIsVerifiedAndCapturedOnce() throws Exception {
		String location = payOnPaymentPage();
		File confirmed = new File(dir, "confirmed.xml");
		// The confirmation from the redirect must verify; with -of nothing is printed and the
		// confirmation is saved.
		assertEquals("", CommandLineTest.run(new String[] { "-payconfirm", "-p", dir, "-d", CommandLineTest.parameter(location, "DATA"),
			"-s", CommandLineTest.parameter(location, "SIGNATURE"), "-of", confirmed.getPath() }));
		Xml confirm = new Xml();
		confirm.getXml(CommandLineTest.read(confirmed));
		assertEquals("1560", confirm.getAttribute("AMOUNT"));

		// Capturing from the saved file works once; a second capture fails with exit code 1.
		String[] capture = { "-capt", "-p", dir, "-if", confirmed.getPath() };
		String captured = CommandLineTest.run(capture);
		assertTrue(captured, captured.contains("MSGTYPE=\"PayConfirm\"") && captured.contains("STATE=\"captured\"")
			&& captured.contains("ID=\"" + confirm.getAttribute("ID") + "\""));
		assertEquals("transaction " + confirm.getAttribute("ID") + " is already captured\n", CommandLineTest.runAlone(capture, 1));
	}

	@Test
	public void captureByIdentifierAndToken() throws Exception {
		Xml confirm = new Xml();
		confirm.getXml(CommandLineTest.parameter(payOnPaymentPage(), "DATA"));
		String id = confirm.getAttribute("ID");
		// A wrong token is refused; the TOKEN from the confirmation lets the capture go through.
		assertTrue(CommandLineTest.runAlone(new String[] { "-capt", "-p", dir, "-i", id, "-t", "wrong" }, 1).startsWith("wrong token"));
		String captured = CommandLineTest.run(new String[] { "-capt", "-p", dir, "-i", id, "-t", confirm.getAttribute("TOKEN") });
		assertTrue(captured, captured.contains("STATE=\"captured\""));
	}

	@Test
	public void executeSendsAnyMessageType() throws Exception {
		Xml authorization = new Xml();
		// -exec appends Request to the -m type, as the error for Nonsense shows; the Authorization
		// answers with an AUTHCODE.
		authorization.getXml(CommandLineTest.run(new String[] { "-exec", "-p", dir, "-m", "Authorization", "-a", "AMOUNT", "100", "-a", "CURRENCY", "EUR" }));
		assertEquals("AuthorizationResponse", authorization.getAttribute("MSGTYPE"));
		assertTrue(authorization.getAttribute("AUTHCODE").length() > 0);

		File inquiry = new File(dir, "inquiry.xml");
		// An Inquiry by ID returns the authorized AMOUNT; with -of it prints nothing.
		assertEquals("", CommandLineTest.run(new String[] { "-exec", "-p", dir, "-m", "Inquiry", "-a", "ID", authorization.getAttribute("ID"), "-of", inquiry.getPath() }));
		String response = CommandLineTest.read(inquiry);
		assertTrue(response, response.contains("MSGTYPE=\"InquiryResponse\"") && response.contains("AMOUNT=\"100\""));

		assertEquals("unsupported message type 'NonsenseRequest'\n", CommandLineTest.runAlone(new String[] { "-exec", "-p", dir, "-m", "Nonsense" }, 1));
		// The authorized transaction can then be captured by ID alone.
		String captured = CommandLineTest.run(new String[] { "-capt", "-p", dir, "-i", authorization.getAttribute("ID") });
		assertTrue(captured, captured.contains("STATE=\"captured\""));
	}

	@Test
	public void rawHttpTracePrintsRequestAndResponse() throws Exception {
		String path = newDirectory(false);
		// The rawhttp trace option makes configuring print each request and response, among them a
		// KeyExportRequest.
		CommandLineTest.write(path, "settings.xml", "<IDP TRUSTMANAGER=\"0\" TRACEOPT=\"rawhttp\"/>");
		String trace = CommandLineTest.run(configure(path, "secret"));
		assertTrue(trace, trace.contains("--> Request:<IDP") && trace.contains("<-- Response:<IDP") && trace.contains("KeyExportRequest"));
	}

	@Test
	public void authorizationHelperSendsItsRequest() throws Exception {
		Authorization authorization = new Authorization(dir);
		// Amount and currency are both set here; with the currency left out, execute fails with
		// missing CURRENCY.
		authorization.setAmountCurrency("100", "EUR");
		MessageObject response = authorization.execute();
		assertEquals("AuthorizationResponse", response.GetAttribute("MSGTYPE"));
		assertTrue(response.GetAttribute("AUTHCODE").length() > 0);

		authorization = new Authorization(dir);
		authorization.setAmount("100");
		try {
			authorization.execute();
			fail();
		} catch (ModuleException e) {
			assertEquals("missing CURRENCY", e.Message);
		}
	}

	/**
	 * Copies one direction of a tunnel until its end.
	 */
	static class Pipe extends Thread {
		InputStream in;
		OutputStream out;

		Pipe(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
			// Daemon threads do not keep the JVM alive after the tests.
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				byte[] buffer = new byte[4096];
				// Closing the output once input ends passes the end of the stream on; any IO error
				// just ends the copy.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A CONNECT proxy on a free port that asks for Basic authorization: a CONNECT without the right
	 * Proxy-Authorization gets 407, else it is tunnelled. It keeps the Proxy-Authorization of every
	 * CONNECT.
	 */
	static class Proxy extends Thread {
		ServerSocket server;
		String credentials;
		List seen = Collections.synchronizedList(new ArrayList());

		Proxy(String user, String password) throws IOException {
			// Port 0 on loopback gives a free local port; 50 is the accept backlog.
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// The exact header value a correct client sends: Basic followed by the base64 of
			// user:password, for example pu:pp.
			credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket client = server.accept();
					InputStream in = client.getInputStream();
					StringBuffer head = new StringBuffer();
					// Reads one byte at a time until the blank line that ends the header, so no
					// byte after it is taken from the stream that the pipe later copies.
					for (int c = 0; c >= 0 && head.indexOf("\r\n\r\n") < 0; head.append((char) c)) c = in.read();
					String[] lines = head.toString().split("\r\n");
					String authorization = null;
					for (int i = 1; i < lines.length; i++) {
						// Header names are matched in any case; 20 is the length of
						// proxy-authorization:, so the rest of the line is the value.
						if (lines[i].toLowerCase().startsWith("proxy-authorization:")) authorization = lines[i].substring(20).trim();
					}
					// Every CONNECT is recorded, refused ones too, with null when the header is
					// absent.
					seen.add(authorization);
					OutputStream out = client.getOutputStream();
					if (!credentials.equals(authorization)) {
						// The 407 with Connection: close ends this client; the loop then waits for
						// the next one.
						out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
							+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
						client.close();
						continue;
					}
					String[] target = lines[0].split(" ")[1].split(":");
					Socket service = new Socket(target[0], Integer.parseInt(target[1]));
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
					// One pipe per direction carries the tunnelled traffic while the loop accepts
					// the next client.
					new Pipe(in, service.getOutputStream());
					new Pipe(service.getInputStream(), out);
				}
			} catch (IOException e) {
				// the server socket was closed
			}
		}
	}

	/**
	 * Sends an Authorization through the proxy in a JVM of its own, since Connect reads the proxy
	 * settings once per JVM, and returns what it printed.
	 */
	static String executeThroughProxy(Proxy proxy, String password, int exitCode) throws Exception {
		// The proxy's actual port goes on the command line; the user is fixed and only the
		// password varies.
		return CommandLineTest.runAlone(new String[] { "-exec", "-p", dir, "-m", "Authorization", "-a", "AMOUNT", "7", "-a", "CURRENCY", "EUR",
			"--proxyHost", "127.0.0.1", "--proxyPort", Integer.toString(proxy.server.getLocalPort()), "--proxyUser", "pu", "--proxyPassword", password }, exitCode);
	}

	@Test
	public void proxyGetsBasicAuthorizationForTheTunnel() throws Exception {
		Proxy proxy = new Proxy("pu", "pp");
		String response = executeThroughProxy(proxy, "pp", 0);
		assertTrue(response, response.contains("MSGTYPE=\"AuthorizationResponse\""));
		// The successful call shows that the proxy received the right credentials.
		assertTrue(proxy.seen.toString(), proxy.seen.contains(proxy.credentials));

		String refused = executeThroughProxy(proxy, "wrong", 1);
		// With a wrong password the proxy answers 407, and the command ends with exit code 1 and
		// this error.
		assertTrue(refused, refused.contains("exchangeData: IO error: java.io.IOException: Unable to tunnel through proxy. "
			+ "Proxy returns \"HTTP/1.1 407 Proxy Authentication Required\""));
		// Closing the server socket makes accept throw, which ends the proxy thread.
		proxy.server.close();
	}
}
