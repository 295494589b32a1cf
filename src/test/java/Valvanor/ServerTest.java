package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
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

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static Process stub;
	static String setupUrl;
	static String dir;

	@BeforeClass
	public static void startStubAndConfigure() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ValvanorServer.java", "0", "merchant", "secret")
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line = out.readLine();
		while (line != null && !line.startsWith("ValvanorServer listening on ")) line = out.readLine();
		setupUrl = line.substring(line.indexOf("https:"));
		dir = newDirectory(true);
		assertEquals("", configure(dir, "secret"));
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	static String newDirectory(boolean trustAll) throws IOException {
		String path = folder.newFolder().getPath();
		if (trustAll) CommandLineTest.write(path, "settings.xml", "<IDP TRUSTMANAGER=\"0\"/>");
		return path;
	}

	static String configure(String path, String password) {
		return CommandLineTest.run(new String[] { "-conf", "-p", path, "-r", setupUrl, "-u", "merchant", "-w", password, "-a", "DELIVERY", "no" });
	}

	@Test
	public void configureChecksCertificateAndPasswordThenWritesTheModule() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
		assertEquals("Setup: IO error\n", configure(newDirectory(false), "secret"));
		String path = newDirectory(true);
		assertEquals("authorization failed for this user name and password\n", configure(path, "wrong"));

		assertEquals("", configure(path, "secret"));
		Xml config = new Xml();
		config.getXml(CommandLineTest.read(new File(path, "config.xml")));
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
		HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new MyX509TrustManager() }, null);
		page.setSSLSocketFactory(trustAll.getSocketFactory());
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		assertTrue(location, location.startsWith("https://shop.test/ok?DATA="));
		return location;
	}

	static String parameter(String location, String name) throws Exception {
		String value = location.substring(location.indexOf(name + "=") + name.length() + 1);
		return value.indexOf('&') < 0 ? value : value.substring(0, value.indexOf('&'));
	}

	@Test
	public void paymentPageConfirmationIsVerifiedAndCapturedOnce() throws Exception {
		String location = payOnPaymentPage();
		File confirmed = new File(dir, "confirmed.xml");
		assertEquals("", CommandLineTest.run(new String[] { "-payconfirm", "-p", dir, "-d", parameter(location, "DATA"),
			"-s", parameter(location, "SIGNATURE"), "-of", confirmed.getPath() }));
		Xml confirm = new Xml();
		confirm.getXml(CommandLineTest.read(confirmed));
		assertEquals("1560", confirm.getAttribute("AMOUNT"));

		String[] capture = { "-capt", "-p", dir, "-if", confirmed.getPath() };
		String captured = CommandLineTest.run(capture);
		assertTrue(captured, captured.contains("MSGTYPE=\"PayConfirm\"") && captured.contains("STATE=\"captured\"")
			&& captured.contains("ID=\"" + confirm.getAttribute("ID") + "\""));
		assertEquals("transaction " + confirm.getAttribute("ID") + " is already captured\n", CommandLineTest.run(capture));
	}

	@Test
	public void captureByIdentifierAndToken() throws Exception {
		Xml confirm = new Xml();
		confirm.getXml(URLDecoder.decode(parameter(payOnPaymentPage(), "DATA"), "UTF-8"));
		String id = confirm.getAttribute("ID");
		assertTrue(CommandLineTest.run(new String[] { "-capt", "-p", dir, "-i", id, "-t", "wrong" }).startsWith("wrong token"));
		String captured = CommandLineTest.run(new String[] { "-capt", "-p", dir, "-i", id, "-t", confirm.getAttribute("TOKEN") });
		assertTrue(captured, captured.contains("STATE=\"captured\""));
	}

	@Test
	public void executeSendsAnyMessageType() throws Exception {
		Xml authorization = new Xml();
		authorization.getXml(CommandLineTest.run(new String[] { "-exec", "-p", dir, "-m", "Authorization", "-a", "AMOUNT", "100", "-a", "CURRENCY", "EUR" }));
		assertEquals("AuthorizationResponse", authorization.getAttribute("MSGTYPE"));
		assertTrue(authorization.getAttribute("AUTHCODE").length() > 0);

		File inquiry = new File(dir, "inquiry.xml");
		assertEquals("", CommandLineTest.run(new String[] { "-exec", "-p", dir, "-m", "Inquiry", "-a", "ID", authorization.getAttribute("ID"), "-of", inquiry.getPath() }));
		String response = CommandLineTest.read(inquiry);
		assertTrue(response, response.contains("MSGTYPE=\"InquiryResponse\"") && response.contains("AMOUNT=\"100\""));

		assertEquals("unsupported message type 'NonsenseRequest'\n", CommandLineTest.run(new String[] { "-exec", "-p", dir, "-m", "Nonsense" }));
		String captured = CommandLineTest.run(new String[] { "-capt", "-p", dir, "-i", authorization.getAttribute("ID") });
		assertTrue(captured, captured.contains("STATE=\"captured\""));
	}

	@Test
	public void rawHttpTracePrintsRequestAndResponse() throws Exception {
		String path = newDirectory(false);
		CommandLineTest.write(path, "settings.xml", "<IDP TRUSTMANAGER=\"0\" TRACEOPT=\"rawhttp\"/>");
		String trace = configure(path, "secret");
		assertTrue(trace, trace.contains("--> Request:<IDP") && trace.contains("<-- Response:<IDP") && trace.contains("KeyExportRequest"));
	}
}
