// Stand-in for the maker's server client library: builds the JAX-RS client; HTTPS trusts what the JDK default SSLContext trusts.
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.ServerConnectionException;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class HttpsClientFactory {

    /** Trust and key material come from the standard javax.net.ssl.* system properties. */
    public Client createClient(ServerConnectionConfig config) {
        ClientBuilder builder;
        try {
            builder = ClientBuilder.newBuilder().sslContext(SSLContext.getDefault()).register(MultiPartFeature.class);
        } catch (NoSuchAlgorithmException ex) {
            throw new ServerConnectionException("No default SSL context", ex);
        }
        if (config.getTimeoutMillis() != null) {
            builder.connectTimeout(config.getTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .readTimeout(config.getTimeoutMillis(), TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }
}
