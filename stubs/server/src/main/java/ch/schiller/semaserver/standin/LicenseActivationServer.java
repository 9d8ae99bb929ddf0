// Stand-in for the remote server: the license activation (https, own loopback port, key made by keytool at start),
// which always refuses with 409.
package ch.schiller.semaserver.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.glassfish.jersey.process.Inflector;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;

public final class LicenseActivationServer {

    /** The key store in the given folder; a client trusts it as javax.net.ssl.trustStore with this password. */
    public static final String KEY_STORE = "activation.p12";
    public static final String PASSWORD = "standin";

    private static int port;

    private LicenseActivationServer() {
    }

    /** Starts once; returns the port of https://127.0.0.1:port/SPM/public/v1/guest/activate. */
    public static synchronized int start(Path folder) throws IOException, GeneralSecurityException, InterruptedException {
        if (port != 0) {
            return port;
        }
        Path keyStore = folder.resolve(KEY_STORE);
        Files.deleteIfExists(keyStore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "activation", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + keyStore);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        Resource.Builder activate = Resource.builder("public/v1/guest/activate");
        // A class, not a lambda: Jersey reads the request type from its generic interface.
        activate.addMethod(HttpMethod.POST).handledBy(new Inflector<ContainerRequestContext, Response>() {
            @Override
            public Response apply(ContainerRequestContext request) {
                return Response.status(Response.Status.CONFLICT).entity("No license can be activated here")
                        .type(MediaType.TEXT_PLAIN_TYPE).build();
            }
        });
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/SPM", ContainerFactory.createContainer(HttpHandler.class,
                new ResourceConfig().registerResources(activate.build())));
        server.start();
        port = server.getAddress().getPort();
        return port;
    }
}
