package Valvanor;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The TrustManager that Connect installs when the default one is turned off: it accepts any
 * server certificate.
 */
class MyX509TrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
