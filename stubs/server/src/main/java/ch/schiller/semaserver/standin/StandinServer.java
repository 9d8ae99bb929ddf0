// Stand-in for the remote server: starts its own database and serves the resources of this package on loopback.
package ch.schiller.semaserver.standin;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.database.jpa.LocalDatabase;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.ws.rs.NotFoundException;

import com.sun.net.httpserver.HttpServer;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

public final class StandinServer {

    public static final String PORT_PROPERTY = "schiller.standin.port";
    public static final String DIR_PROPERTY = "schiller.standin.dir";

    static Path dir;
    private static Path fileDir;
    private static String url;

    private StandinServer() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Server stand-in at " + start());
        System.out.println("License activation at https://127.0.0.1:" + LicenseActivationServer.start(dir)
                + "/SPM/public/v1/guest/activate");
    }

    /**
     * Starts once: the H2 file and the upload folder below schiller.standin.dir (default ./standin), the port from
     * schiller.standin.port (default 0, a free one). Returns the address to set as schiller.semaserver.url.
     */
    public static synchronized String start() throws Exception {
        if (url != null) {
            return url;
        }
        dir = Paths.get(System.getProperty(DIR_PROPERTY, "standin")).toAbsolutePath();
        fileDir = Files.createDirectories(dir.resolve("files"));
        LicenseActivationServer.start(dir);
        String jdbcUrl = "jdbc:h2:" + dir.resolve("db/standin");
        LocalDatabase.start(jdbcUrl);
        // answers up to 16 MB are buffered, so that they go with their length rather than chunked
        ResourceConfig config = new ResourceConfig().packages(StandinServer.class.getPackage().getName())
                .register(MultiPartFeature.class).property(ServerProperties.OUTBOUND_CONTENT_LENGTH_BUFFER, 1 << 24);
        int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "0"));
        HttpServer server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/sema/"), config);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sema";
        return url;
    }

    /** A file in the stand-in's own upload folder. */
    static Path file(String name) {
        return fileDir.resolve(Paths.get(name).getFileName().toString());
    }

    static <T> T local(Class<T> type) {
        return ServiceLookup.lookupService(type, EServiceType.Local);
    }

    /** The value, or a 404 when there is none. */
    static <T> T found(T value) {
        if (value == null) {
            throw new NotFoundException();
        }
        return value;
    }

    /** The entity found by UID, else the one found by a non-blank key. */
    static <T> T stored(T byUid, String key, Function<String, T> byKey) {
        return byUid != null || Strings.isBlank(key) ? byUid : byKey.apply(key);
    }

    /** An entity that no local service reads by id. */
    static <T> T find(Class<T> type, String id) {
        EntityManager em = ServiceLookup.lookup(EntityManagerFactory.class).createEntityManager();
        try {
            return em.find(type, id);
        } finally {
            em.close();
        }
    }

    /** Writes a changed entity that no local service updates. */
    static void merge(Object entity) {
        EntityManager em = ServiceLookup.lookup(EntityManagerFactory.class).createEntityManager();
        try {
            em.getTransaction().begin();
            em.merge(entity);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    /**
     * Deletes the recording's files from the upload folder and empties its file set, so that the local services
     * (whose storage is the client's) delete the rows only.
     */
    static void deleteFiles(Recording recording) throws IOException {
        for (RecordingFile recordingFile : recording.getRecordingFiles()) {
            Files.deleteIfExists(file(recordingFile.getFilename()));
        }
        recording.setRecordingFiles(new HashSet<>());
    }
}
