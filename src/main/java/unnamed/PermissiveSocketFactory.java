/*
 * Apache SSLSocketFactory whose sockets come from its own TLS SSLContext, which the constructor
 * builds from the trust managers of the given trust store. Layered sockets are opened over an
 * existing connection and passed through the inherited hostname verifier before they are returned.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PermissiveSocketFactory extends SSLSocketFactory {
	SSLContext sslContext = SSLContext.getInstance("TLS");
	public PermissiveSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// Trust managers of the supplied trust store (the system's when null) validate the server certificate chain
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(truststore);
		sslContext.init(null, trustManagers.getTrustManagers(), null);
	}
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// verify throws on a hostname mismatch, so in that case the socket is never returned to
		// the caller.
		getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		return sslSocket;
	}
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
