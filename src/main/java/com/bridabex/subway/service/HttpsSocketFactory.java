/*
 * Builds the TLS sockets for HTTPS connections made through the Apache HTTP client's SocketFactory
 * interface. The constructor sets up one SSLSocketFactory that every call shares. It comes from a
 * TLS context set up with TrustAllManager, or from the platform default if that setup throws.
 * connectSocket then connects, handshakes and checks the host name in that fixed order. The host
 * check runs only once the handshake has produced a session, and on a mismatch the socket is
 * closed rather than handed back.
 */
package com.bridabex.subway.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory of the https scheme in UriHttpClient: TLS sockets whose server certificates are
 * checked by TrustAllManager and whose host names are verified.
 */
public final class HttpsSocketFactory implements SocketFactory {
    private final SSLSocketFactory sslSocketFactory;

    public HttpsSocketFactory() {
        SSLSocketFactory factory;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make the context use the installed
            // providers' defaults for client keys and randomness.
            context.init(null, new TrustManager[] { new TrustAllManager() }, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException falls back to the platform's default factory, so the
            // constructor itself never throws.
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        sslSocketFactory = factory;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslSocketFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // A socket passed in by the caller is expected to come from createSocket, since both paths
        // are cast to SSLSocket.
        SSLSocket socket = (SSLSocket) ((sock != null) ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // Binds only when a local address or port was asked for. Math.max turns a negative
            // port into 0, an ephemeral port. With localAddress null and localPort 8080, it binds
            // the wildcard address on port 8080.
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // A connection timeout of 0 from the params means connect waits without limit. The same
        // holds for the read timeout set next.
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // The handshake is started explicitly so that getSession below returns an established
        // session with the peer's certificates.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name " + host + " does not match the server certificate");
        }
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Every socket from this factory is reported as secure, whatever socket is passed.
        return true;
    }
}
