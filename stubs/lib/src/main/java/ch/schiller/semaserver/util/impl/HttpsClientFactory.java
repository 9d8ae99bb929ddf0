// Stand-in for the maker's server client library: builds the JAX-RS client; HTTPS trusts what the JDK default SSLContext trusts.
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.ServerConnectionException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class HttpsClientFactory {

    /** Trust and key material come from the standard javax.net.ssl.* system properties. */
    public Client createClient(ServerConnectionConfig config) {
        try {
            return ClientBuilder.newBuilder().sslContext(SSLContext.getDefault()).register(MultiPartFeature.class).build();
        } catch (NoSuchAlgorithmException ex) {
            throw new ServerConnectionException("No default SSL context", ex);
        }
    }
}
