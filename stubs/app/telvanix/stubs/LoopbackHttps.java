// Shared by the HTTPS stand-ins (AccountServiceStub, UpdateServerStub): an HTTPS server on 127.0.0.1
// with the build's stand-in key, target/tls/stub.p12 (made by keytool, naming account.media.example,
// app-vendor.example and updates.example). Port 443 is the app's fixed address, so one stand-in holds
// it at a time.
package app.telvanix.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class LoopbackHttps {
    private LoopbackHttps() {
    }

    /** Bound but not started, so the caller adds its contexts first. */
    static HttpsServer create(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/tls/stub.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }
}
