package com.torlelin.cloudagent.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS trust of the connections to the agent: the JVM's trust store (javax.net.ssl.trustStore, else the JDK's
 * own), read once, at first use.
 */
public class GlobalTrustConf {
	private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();
	private final SSLContext sslContext;

	private GlobalTrustConf() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static GlobalTrustConf instance() {
		return INSTANCE;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslContext.getSocketFactory();
	}
}
