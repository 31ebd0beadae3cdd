/*
 * Gives Apache HttpClient its TLS sockets. connectSocket opens a plain TCP connection with the
 * client's timeouts, then createSocket layers TLS over it, sets SNI and HTTPS host-name checking,
 * and completes the handshake before returning. Because the handshake happens inside the connect
 * call, a certificate or name mismatch surfaces there as an IOException.
 */
package com.drarano.mydlink.openapi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS over the system's default trust store. It names the host in SNI and checks that the
 * certificate matches the host before the socket is handed back.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	public Socket createSocket() throws IOException {
		return new Socket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		Socket plain = (sock != null) ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			// A null address binds the wildcard address; a port of zero or below becomes 0, which
			// picks an ephemeral port.
			plain.bind(new InetSocketAddress(localAddress, localPort > 0 ? localPort : 0));
		}
		plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return createSocket(plain, host, port, true);
	}

	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
		SSLParameters sslParams = ssl.getSSLParameters();
		if (!isIpLiteral(host)) {
			sslParams.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(host)));
		}
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(sslParams);
		try {
			ssl.startHandshake();
		} catch (IOException ex) {
			// Closing the SSL socket, created with autoClose true, also closes the plain socket
			// beneath it.
			ssl.close();
			throw ex;
		}
		return ssl;
	}

	private static boolean isIpLiteral(String host) {
		return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
	}
}
