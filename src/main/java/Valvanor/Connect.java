package Valvanor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * https communication for the Valvanor Java Client Library
 * 
 * 
 */
class Connect {
	// URL connection
	private URLConnection conn;
	public boolean useTrustManager = true;

	private static Boolean authenticationAndProxyChecked = Boolean.FALSE;

	public Connect() {
		super();
	}

	private void checkVersion() {
		String version = System.getProperty("java.version");

		// if version below 1.4, then we need to set the special System.Property
		StringTokenizer st = new StringTokenizer(version, ".");
		String v = st.nextToken() + (st.hasMoreTokens() ? st.nextToken() : "0");

		int majorVersionTimesTen = Integer.parseInt(v);

		// set special System.Property
		if ((majorVersionTimesTen < 14) &&
		    (System.getProperty("java.protocol.handler.pkgs") == null)) {
			System.setProperty("java.protocol.handler.pkgs",
			  "com.sun.net.ssl.internal.www.protocol");
			Trace.Write("-- set java.protocol.handler.pkgs to com.sun.net.ssl.internal.www.protocol");
		}

		// Install MyX509TrustManager when the default TrustManager is disabled
		if ((majorVersionTimesTen >= 14) &&
		    (!this.useTrustManager ||
		        ((Trace.xmlSettings.getAttribute("TRUSTMANAGER").length() > 0) &&
		        (new Integer(Trace.xmlSettings.getAttribute("TRUSTMANAGER")).intValue() == 0)))) {
			try {
				X509TrustManager tm = new MyX509TrustManager();
				KeyManager[] km = null; // use null to use standard KeyManager
				TrustManager[] tma = {
					tm
				};
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(km, tma, new SecureRandom());
				SSLSocketFactory socketFactory = sc.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Open an URL
	 * 
	 * @param url
	 *            URL
	 * @param attributesInfoUrl
	 *            query string appended to the URL
	 * @param postData
	 *            posted data
	 * @param username
	 *            username for HTTP basic authentication
	 * @param password
	 *            password for HTTP basic authentication
	 * @return InputStream of the response
	 * @throws IOException
	 */
	public InputStream openURL(final String url, final String attributesInfoUrl, final String postData, final String username,
	  final String password)
	throws IOException {
		checkVersion();
		checkProxyAndAuthentication();
		URL myUrl = new URL(url + attributesInfoUrl);
		return (this.openURL(myUrl, postData, username, password));
	}

	private void checkProxyAndAuthentication() {
		// Check for proxy and authentication settings
		if (!Connect.authenticationAndProxyChecked) {
			synchronized (Connect.authenticationAndProxyChecked) {
				if (!Connect.authenticationAndProxyChecked) {
					String proxyHost = Valvanor_2.proxyHost.Value;
					String proxyPort = null;
					String proxyUsername = null;
					String proxyPassword = null;

					boolean useProxy = false;
					if ((proxyHost != null) && (proxyHost.length() > 0)) {
						useProxy = true;
						proxyPort = Valvanor_2.proxyPort.Value;
						proxyUsername = Valvanor_2.proxyUser.Value;
						proxyPassword = Valvanor_2.proxyPassword.Value;
					}
					if (!useProxy &&
					    (Trace.xmlSettings.getAttribute("USEPROXY").length() > 0) &&
					    (new Integer(Trace.xmlSettings.getAttribute("USEPROXY")).intValue() > 0)) {
						useProxy = true;
						proxyHost = Trace.xmlSettings.getAttribute("PROXYHOST");
						proxyPort = Trace.xmlSettings.getAttribute("PROXYPORT");
						proxyUsername = Trace.xmlSettings.getAttribute("PROXYUSERNAME");
						proxyPassword = Trace.xmlSettings.getAttribute("PROXYPASSWORD");
					}
					if (useProxy) {
						System.setProperty("https.proxyHost", proxyHost);
						System.setProperty("https.proxyPort", proxyPort);
						System.setProperty("https.proxySet", "true");
						// the JDK refuses Basic proxy authorization for HTTPS tunnels unless this is cleared
						System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
					}

					final String proxyUsernameF = proxyUsername;
					final String proxyPasswordF = proxyPassword;

					Authenticator.setDefault(new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							// the credentials are the proxy's, so no other host is given them
							if (this.getRequestorType() != RequestorType.PROXY) return null;
							String scheme = this.getRequestingScheme();
							System.out.println("RequestingScheme: " + scheme);
							char[] proxyPasswordChars = {};
							if (proxyPasswordF != null) {
								proxyPasswordChars = proxyPasswordF.toCharArray();
							}
							return new PasswordAuthentication(proxyUsernameF, proxyPasswordChars);
						}
					});
				}
				Connect.authenticationAndProxyChecked = Boolean.TRUE;
			}
		}
	}

	private InputStream openURL(final URL url, final String postData, final String username, final String password)
	  throws IOException
	{

		Trace.Write("-- open connection to: " + url.toString());

		// set system properties "connect timeout" and "read timeout"
		if (System.getProperty("com.valvanor.connect.timeout") != null) {
			System.setProperty("sun.net.client.defaultConnectTimeout", System.getProperty("com.valvanor.connect.timeout"));
			System.setProperty("sun.net.client.defaultReadTimeout", System.getProperty("com.valvanor.connect.timeout"));
		}

		// open the HTTPS connection
		this.conn = url.openConnection();
		this.conn.setRequestProperty("User-Agent", "Java Valvanor Client Library/2.1.1");
		if ((username.length() > 0) || (password.length() > 0)) {
			this.conn.setRequestProperty("Authorization",
			  "Basic " + Codecs.base64Encode(username + ":" + password));
		}
		this.conn.setDoOutput(true);
		this.conn.setDoInput(true);

		OutputStreamWriter wr = new OutputStreamWriter(this.conn.getOutputStream());
		wr.write(postData);
		wr.flush();

		this.conn.connect();

		return this.conn.getInputStream();
	}

}
