/*
 * Makes HTTPS connections made through Spring's simple request factory skip certificate and host
 * name checks, then lets the base class do its usual setup. Each HTTPS connection gets a new TLS
 * context whose trust manager accepts any chain, plus a host name verifier that always returns
 * true. Plain HTTP connections go straight to the base preparation.
 */
package com.sn.web.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory whose HTTPS connections accept any server certificate and host name.
 */
public class HttpsClientRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // Only HttpsURLConnection has socket factory and verifier setters, so any other connection
        // skips this block.
        if (connection instanceof HttpsURLConnection httpsConnection) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null random
                // source leaves the choice to the provider.
                sslContext.init(null, new TrustManager[] {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Wrapping keeps the IOException-only signature, so a missing TLS algorithm fails
                // the request as an I/O error.
                throw new IOException(e);
            }
            httpsConnection.setHostnameVerifier((hostname, session) -> true);
        }
        // This runs last so the base class still sets the request method and its other options on
        // every connection.
        super.prepareConnection(connection, httpMethod);
    }
}
