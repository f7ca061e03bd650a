// Stand-in for the client library's GoogleHttpClient, on Apache HttpClient: it sends the given
// user agent and, before each request, applies the Gservices "url:" rewrite rules, whose value
// is "PREFIX REPLACEMENT": a request URL that starts with PREFIX goes to REPLACEMENT instead.
// It makes its TLS sockets itself, as the platform's own older copy of some org.apache.http.conn
// classes stands in the way of HttpClient's SSLConnectionSocketFactory.
package com.google.android.net;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Gservices;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParamConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class GoogleHttpClient {
    private final ContentResolver mResolver;
    private final HttpParams mParams = new BasicHttpParams();
    private final CloseableHttpClient mClient;

    public GoogleHttpClient(ContentResolver resolver, String userAgent, boolean gzipCapable) {
        mResolver = resolver;
        HttpClientBuilder builder = HttpClients.custom().setUserAgent(userAgent);
        if (!gzipCapable) {
            builder.disableContentCompression();
        }
        mClient = builder
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.INSTANCE)
                                .register("https", new TlsSocketFactory())
                                .build()))
                .build();
    }

    /** The connection parameters; each request takes their timeouts. */
    public HttpParams getParams() {
        return mParams;
    }

    public HttpResponse execute(HttpRequestBase request) throws IOException {
        request.setURI(URI.create(rewrite(request.getURI().toString())));
        request.setConfig(HttpClientParamConfig.getRequestConfig(mParams, RequestConfig.DEFAULT));
        return mClient.execute(request);
    }

    /** Applies the rule with the longest matching prefix. */
    private String rewrite(String url) {
        Cursor cur = mResolver.query(Gservices.CONTENT_URI,
                new String[] {Settings.NameValueTable.VALUE},
                Settings.NameValueTable.NAME + " LIKE 'url:%'", null, null);
        if (cur == null) {
            return url;
        }
        String prefix = "";
        String replacement = null;
        try {
            while (cur.moveToNext()) {
                String[] rule = cur.getString(0).trim().split("\\s+");
                if (rule.length == 2 && url.startsWith(rule[0])
                        && rule[0].length() > prefix.length()) {
                    prefix = rule[0];
                    replacement = rule[1];
                }
            }
        } finally {
            cur.close();
        }
        return replacement == null ? url : replacement + url.substring(prefix.length());
    }

    /** TLS over the platform's default socket factory, checking the server's host name. */
    private static class TlsSocketFactory extends PlainConnectionSocketFactory
            implements LayeredConnectionSocketFactory {
        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress,
                    localAddress, context);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(),
                    context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        }
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
