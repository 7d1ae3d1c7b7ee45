// Stand-in for the promo config server, which can't be had here: it serves one config JSON over
// HTTPS on this machine's loopback, with a certificate made at start. A request whose if-match
// equals the config's version gets 304 with no body; any other gets 200 with the config. Clients
// trust the certificate through clientSocketFactory().
package promoserver;

import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PromoConfigServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final HandshakeCertificates clientCertificates;

    public PromoConfigServer(final String config) throws IOException {
        final String version = JsonParser.parseString(config).getAsJsonObject().get("version").getAsString();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (version.equals(request.getHeaders().get("if-match"))) {
                    return new MockResponse.Builder().code(304).build();
                }
                return new MockResponse.Builder().code(200).body(config).build();
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
    }

    public String url() {
        return server.url("/promo").toString();
    }

    public SSLSocketFactory clientSocketFactory() {
        return clientCertificates.sslSocketFactory();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
