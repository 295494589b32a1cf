/*
 * ValvanorServer: a small stand-in for the payment service's servers, which cannot be had here.
 * It is not the service's code; it answers what this client library sends, so that -conf, the
 * payment page, -payconfirm, -capt and -exec can be tried and tested on this machine.
 *
 *   java stubs/ValvanorServer.java PORT USERNAME PASSWORD      (PORT 0 takes a free port)
 *
 * It serves HTTPS on localhost with a self-signed certificate for localhost and 127.0.0.1 that it
 * makes with the JDK's keytool when it starts, so a client reaches it only with TRUSTMANAGER="0"
 * in settings.xml (or ConfigurationSetup.UseTrustManager(false)). It keeps its keys, the
 * merchants' public keys and the transactions in memory while it runs.
 *   /setup    setup server (Basic authorization): SetupRequest, LoadDefaultsRequest,
 *             KeyQueryRequest, KeyExportRequest
 *   /pay      payment page (VTURL): a signed PayInit from the query or a form post; redirects to
 *             SUCCESSLINK with a PayConfirm signed with its own key
 *   /capture  CAPTUREURL, signed requests: PayComplete, AuthorizationRequest, InquiryRequest
 * A refused request gets HTTP 200 with <IDP MSGTYPE="Error" MESSAGE="..."/>; the payment page,
 * which a browser sees, answers a plain 400 page instead.
 * Keys are the hex text of their PKCS#1 DER encoding; signatures are the hex text of SHA1withRSA
 * over the UTF-8 bytes of the data.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class ValvanorServer {

	static final String OWN_KEYID = "vt-1";

	static String username;
	static String password;
	static String customerId;
	static KeyPair keyPair;
	static SecureRandom random = new SecureRandom();
	static Map merchantKeys = new HashMap();
	static Map transactions = new HashMap();

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("usage: java stubs/ValvanorServer.java PORT USERNAME PASSWORD");
			System.exit(1);
		}
		username = args[1];
		password = args[2];
		customerId = Integer.toString(Math.abs(username.hashCode() % 100000));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keyPair = generator.generateKeyPair();

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.createContext("/setup", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
				Map request = readParameters(ex);
				Map reply = expected.equals(ex.getRequestHeaders().getFirst("Authorization"))
					? setup(readMessage(request), "https://" + ex.getRequestHeaders().getFirst("Host"))
					: error("authorization failed for this user name and password");
				send(ex, 200, "text/xml; charset=UTF-8", toXml(reply));
			}
		});
		server.createContext("/capture", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map request = readParameters(ex);
				Map message = readMessage(request);
				Map reply = verified(request, message) ? capture(message) : error("signature does not verify with the merchant key");
				send(ex, 200, "text/xml; charset=UTF-8", toXml(reply));
			}
		});
		server.createContext("/pay", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map request = readParameters(ex);
				Map message = readMessage(request);
				String refusal = !verified(request, message) ? "signature does not verify with the merchant key"
					: missing(message, new String[] { "AMOUNT", "CURRENCY", "SUCCESSLINK" });
				if (refusal != null) {
					send(ex, 400, "text/plain; charset=UTF-8", "payment refused: " + refusal + "\n");
					return;
				}
				String link = (String) message.get("SUCCESSLINK");
				String confirm = toXml(pay(message));
				ex.getResponseHeaders().set("Location", link + (link.indexOf('?') < 0 ? "?" : "&")
					+ "DATA=" + URLEncoder.encode(confirm, "UTF-8") + "&SIGNATURE=" + sign(confirm));
				send(ex, 302, "text/plain; charset=UTF-8", "payment accepted\n");
			}
		});
		server.start();
		System.out.println("ValvanorServer listening on https://localhost:" + server.getAddress().getPort() + "/setup");
	}

	static Map setup(Map message, String base) {
		String type = (String) message.get("MSGTYPE");
		if ("SetupRequest".equals(type)) {
			return reply("SetupResponse", new String[] { "VERSION", "1", "CUSTOMERID", customerId, "VTKEYID", OWN_KEYID,
				"VTURL", base + "/pay", "CAPTUREURL", base + "/capture", "VTAUTOURL", base + "/setup" });
		}
		if ("LoadDefaultsRequest".equals(type)) {
			return reply("LoadDefaultsResponse", new String[] { "ISVALID", "yes", "ACCOUNTID", customerId + "-1" });
		}
		if ("KeyQueryRequest".equals(type)) {
			if (!OWN_KEYID.equals(message.get("KEYID"))) return error("unknown key id '" + message.get("KEYID") + "'");
			RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
			String blob = hex(derSequence(new BigInteger[] { key.getModulus(), key.getPublicExponent() }));
			return reply("KeyQueryResponse", new String[] { "KEYID", OWN_KEYID, "KEYBLOB", blob });
		}
		if ("KeyExportRequest".equals(type)) {
			PublicKey key = publicKey((String) message.get("KEYBLOB"));
			String keyid = (String) message.get("KEYID");
			if (key == null || keyid == null) return error("KeyExportRequest needs KEYID and a valid KEYBLOB");
			merchantKeys.put(keyid, key);
			return reply("KeyExportResponse", new String[] { "KEYID", keyid });
		}
		return error("unsupported message type '" + type + "'");
	}

	static Map capture(Map message) {
		String type = (String) message.get("MSGTYPE");
		if ("PayComplete".equals(type)) {
			Map tx = (Map) transactions.get(message.get("ID"));
			if (tx == null) return error("unknown transaction '" + message.get("ID") + "'");
			if (!tx.get("TOKEN").equals(value(message, "TOKEN"))) return error("wrong token for transaction " + tx.get("ID"));
			if ("captured".equals(tx.get("STATE"))) return error("transaction " + tx.get("ID") + " is already captured");
			tx.put("STATE", "captured");
			return reply("PayConfirm", new String[] { "ID", (String) tx.get("ID"), "AMOUNT", (String) tx.get("AMOUNT"),
				"CURRENCY", (String) tx.get("CURRENCY"), "STATE", "captured" });
		}
		if ("AuthorizationRequest".equals(type)) {
			String refusal = missing(message, new String[] { "AMOUNT", "CURRENCY" });
			if (refusal != null) return error(refusal);
			Map tx = record(message, "");
			tx.put("AUTHCODE", Integer.toString(100000 + random.nextInt(900000)));
			return reply("AuthorizationResponse", new String[] { "ID", (String) tx.get("ID"), "AUTHCODE", (String) tx.get("AUTHCODE") });
		}
		if ("InquiryRequest".equals(type)) {
			Map tx = (Map) transactions.get(message.get("ID"));
			if (tx == null) return error("unknown transaction '" + message.get("ID") + "'");
			Map reply = reply("InquiryResponse", new String[0]);
			reply.putAll(tx);
			reply.remove("TOKEN");
			return reply;
		}
		return error("unsupported message type '" + type + "'");
	}

	/**
	 * Records a reserved payment and returns the PayConfirm for the shop's SUCCESSLINK.
	 */
	static Map pay(Map message) {
		Map tx = record(message, new BigInteger(64, random).toString(16));
		String accountId = message.containsKey("ACCOUNTID") ? (String) message.get("ACCOUNTID") : customerId + "-1";
		return reply("PayConfirm", new String[] { "KEYID", OWN_KEYID, "ID", (String) tx.get("ID"), "TOKEN", (String) tx.get("TOKEN"),
			"AMOUNT", (String) tx.get("AMOUNT"), "CURRENCY", (String) tx.get("CURRENCY"), "ORDERID", (String) tx.get("ORDERID"),
			"ACCOUNTID", accountId });
	}

	static Map record(Map message, String token) {
		Map tx = new LinkedHashMap();
		tx.put("ID", new BigInteger(96, random).toString(36).toUpperCase());
		tx.put("TOKEN", token);
		tx.put("AMOUNT", message.get("AMOUNT"));
		tx.put("CURRENCY", message.get("CURRENCY"));
		tx.put("ORDERID", value(message, "ORDERID"));
		tx.put("STATE", "authorized");
		transactions.put(tx.get("ID"), tx);
		return tx;
	}

	static String value(Map message, String name) {
		return message.containsKey(name) ? (String) message.get(name) : "";
	}

	static String missing(Map message, String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (value(message, names[i]).length() == 0) return "missing " + names[i];
		}
		return null;
	}

	static Map reply(String type, String[] pairs) {
		Map reply = new LinkedHashMap();
		reply.put("MSGTYPE", type);
		for (int i = 0; i + 1 < pairs.length; i += 2) reply.put(pairs[i], pairs[i + 1]);
		return reply;
	}

	static Map error(String text) {
		return reply("Error", new String[] { "MESSAGE", text });
	}

	/**
	 * Whether the request's SIGNATURE over its DATA verifies with the merchant key that KEYID names.
	 */
	static boolean verified(Map request, Map message) {
		PublicKey key = (PublicKey) merchantKeys.get(message.get("KEYID"));
		byte[] signature = unhex((String) request.get("SIGNATURE"));
		if (key == null || signature == null || !request.containsKey("DATA")) return false;
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(((String) request.get("DATA")).getBytes(StandardCharsets.UTF_8));
			return verifier.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	static String sign(String data) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keyPair.getPrivate());
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return hex(signer.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The query's and the form body's parameters, URL-decoded; the body's win.
	 */
	static Map readParameters(HttpExchange ex) throws IOException {
		Map parameters = new HashMap();
		String[] parts = { ex.getRequestURI().getRawQuery(), new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) };
		for (int p = 0; p < parts.length; p++) {
			if (parts[p] == null || parts[p].length() == 0) continue;
			String[] fields = parts[p].split("&");
			for (int i = 0; i < fields.length; i++) {
				int eq = fields[i].indexOf('=');
				if (eq > 0) parameters.put(URLDecoder.decode(fields[i].substring(0, eq), "UTF-8"), URLDecoder.decode(fields[i].substring(eq + 1), "UTF-8"));
			}
		}
		return parameters;
	}

	/**
	 * The attributes of the XML message in DATA; none when DATA is missing or no XML.
	 */
	static Map readMessage(Map request) {
		Map message = new LinkedHashMap();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader((String) request.get("DATA")))).getDocumentElement();
			NamedNodeMap attributes = root.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) message.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		} catch (Exception e) {
			message.clear();
		}
		return message;
	}

	static String toXml(Map message) {
		StringBuffer out = new StringBuffer("<IDP");
		for (Iterator it = message.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String text = String.valueOf(entry.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
			out.append(' ').append(entry.getKey()).append("=\"").append(text).append('"');
		}
		return out.append("/>").toString();
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static SSLContext selfSignedContext() throws Exception {
		File store = File.createTempFile("valvanor-stub", ".p12");
		store.delete();
		char[] secret = "stubsecret".toCharArray();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
			"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
			"-keystore", store.getPath(), "-storepass", new String(secret), "-keypass", new String(secret))
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (process.waitFor() != 0) throw new IllegalStateException("keytool could not make the certificate");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		keys.load(in, secret);
		in.close();
		store.delete();
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, secret);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * SEQUENCE of INTEGERs in DER, the form of a PKCS#1 RSAPublicKey.
	 */
	static byte[] derSequence(BigInteger[] integers) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < integers.length; i++) derItem(body, 0x02, integers[i].toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		derItem(out, 0x30, body.toByteArray());
		return out.toByteArray();
	}

	static void derItem(ByteArrayOutputStream out, int tag, byte[] content) {
		out.write(tag);
		int n = content.length;
		if (n > 0xff) {
			out.write(0x82);
			out.write(n >>> 8);
		} else if (n > 0x7f) {
			out.write(0x81);
		}
		out.write(n & 0xff);
		out.write(content, 0, n);
	}

	/**
	 * The RSA public key in a KEYBLOB; null when it is no PKCS#1 RSAPublicKey.
	 */
	static PublicKey publicKey(String blob) {
		try {
			byte[] der = unhex(blob);
			int[] at = { 0 };
			BigInteger[] fields = new BigInteger[2];
			if (der[at[0]++] != 0x30) return null;
			derLength(der, at);
			for (int i = 0; i < 2; i++) {
				if (der[at[0]++] != 0x02) return null;
				int n = derLength(der, at);
				fields[i] = new BigInteger(1, java.util.Arrays.copyOfRange(der, at[0], at[0] + n));
				at[0] += n;
			}
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(fields[0], fields[1]));
		} catch (Exception e) {
			return null;
		}
	}

	static int derLength(byte[] der, int[] at) {
		int first = der[at[0]++] & 0xff;
		if (first < 0x80) return first;
		int n = 0;
		for (int i = 0; i < (first & 0x7f); i++) n = (n << 8) | (der[at[0]++] & 0xff);
		return n;
	}

	static String hex(byte[] bytes) {
		String text = new BigInteger(1, bytes).toString(16);
		while (text.length() < bytes.length * 2) text = "0" + text;
		return text;
	}

	static byte[] unhex(String text) {
		if (text == null || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) return null;
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
