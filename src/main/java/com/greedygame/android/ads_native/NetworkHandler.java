/*
 * Makes the ad server's GET requests through one static HttpClient with pooled connections, shared
 * by every NetworkHandler and thread. Plain http uses the client's default factory. https goes
 * through TlsSocketFactory, which connects a plain socket and then layers TLS over it with host
 * name checking. get buffers the whole body before returning, so callers on any thread read it
 * from memory after the connection is released.
 */
package com.greedygame.android.ads_native;

import android.app.Activity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP calls to the ad server.
 */
public class NetworkHandler {
    // The platform keeps older classes under org.apache.http.conn.ssl, which hide the client's own
    // SSLConnectionSocketFactory, so https goes through TlsSocketFactory instead.
    private static final CloseableHttpClient client = HttpClients.custom()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new TlsSocketFactory())
                    .build()))
            .build();

    public NetworkHandler(Activity activity) {
    }

    /**
     * The answer comes with its body read, and the connection is back in the pool, whether or
     * not the caller reads the body.
     */
    public HttpResponse get(String url) throws IOException {
        CloseableHttpResponse response = client.execute(new HttpGet(url));
        try {
            if (response.getEntity() != null) {
                // The buffered copy reads the stream to its end, so a large body is held whole in
                // memory.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } finally {
            // Closing the response releases the connection. Because the body was copied first, the
            // returned response can still be read afterwards, as InitTask and DownloadTask do.
            response.close();
        }
        return response;
    }

    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            PlainConnectionSocketFactory.getSocketFactory().connectSocket(timeout, socket, host, remote, local, context);
            // TLS wraps the connected socket using the host name, not the resolved address, so SNI
            // and the certificate check see the name the URL used.
            return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true means closing the TLS socket also closes the wrapped plain socket.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // With HTTPS endpoint identification, the handshake fails when the certificate does
            // not match the host name. Starting the handshake here makes such failures surface
            // from connectSocket.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        }
    }
}
