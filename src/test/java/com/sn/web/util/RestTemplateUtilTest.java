/*
 * These tests post a body to a throwaway local server that sends the same bytes back, through the
 * template that RestTemplateUtil.restTemplate() builds. The shared echo helper owns the server's
 * whole lifecycle. One test captures the utility's log events and checks them. The other serves
 * HTTPS with key material from a PKCS12 file.
 */
package com.sn.web.util;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestTemplateUtilTest {

    /**
     * The server must not be started yet; the helper registers the handler, starts the server and
     * always stops it.
     */
    private static String echo(HttpServer server, String url, String body) {
        server.createContext("/", exchange -> {
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            // A bare json value is used rather than application/json, so the template must still
            // turn the reply into a String.
            exchange.getResponseHeaders().set("Content-Type", "json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Because the server was bound to port 0, the system picked a free port, and it is
            // read back here.
            return RestTemplateUtil.restTemplate().postForObject(url + server.getAddress().getPort(), body, String.class);
        } finally {
            // stop(0) shuts down without waiting, and the finally block frees the port even if the
            // request throws.
            server.stop(0);
        }
    }

    @Test
    void logsExchangeAndReadsBareJsonContentType() throws Exception {
        Logger logger = (Logger) LoggerFactory.getLogger(RestTemplateUtil.class);
        logger.setLevel(Level.DEBUG);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // The body is 501 characters, one more than the 500 the debug log is expected to show
        // before three dots.
        String body = "x".repeat(500) + "y";

        assertEquals(body, echo(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "http://localhost:", body));
        // The appender is detached before the assertions, so later logging cannot add events to
        // the list.
        logger.detachAppender(appender);
        assertEquals(Level.INFO, appender.list.get(0).getLevel());
        String debug = appender.list.get(1).getFormattedMessage();
        assertTrue(debug.matches("(?s).*:http://localhost:\\d+\n.*:POST\n.*:x{500}\\.{3}\n.*:200 OK\n.*"), debug);
    }

    @Test
    void acceptsSelfSignedCertificate() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(KeyStore.getInstance(new File("src/test/resources/server.p12"), password), password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The server gets only key material, so it asks for no client certificate.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));

        // This passes only if the template's HTTPS connection accepts the certificate loaded from
        // server.p12.
        assertEquals("secure", echo(server, "https://localhost:", "secure"));
    }
}
