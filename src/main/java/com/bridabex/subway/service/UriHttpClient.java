/*
 * HTTP client whose connection manager serves the scheme of the URL given at construction,
 * choosing the port and socket factory from that URL.
 */
package com.bridabex.subway.service;

import android.content.Context;
import android.net.Uri;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public final class UriHttpClient extends DefaultHttpClient {
    final String url;
    final Context context;

    public UriHttpClient(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    protected final ClientConnectionManager createClientConnectionManager() {
        Uri uri = Uri.parse(url);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // http/https scheme
        int port = uri.getPort();
        if (port == -1) {
            if (uri.getScheme().equalsIgnoreCase("https")) {
                port = 443;
            } else {
                port = 80;
            }
        }

        SocketFactory factory = new HttpsSocketFactory();
        // Only an https scheme, compared ignoring case, gets HttpsSocketFactory; any other scheme
        // uses plain sockets.
        Scheme https = new Scheme(uri.getScheme(), !uri.getScheme().equalsIgnoreCase("https")? PlainSocketFactory.getSocketFactory() : factory, port);

        schemeRegistry.register(https);

        return new ThreadSafeClientConnManager(getParams(), schemeRegistry);
    }

}
