// Stand-in for the maker's server client library: the shared connection to the server named by the system property schiller.semaserver.url.
package ch.schiller.semaserver.util;

import ch.schiller.commons.Strings;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.impl.HttpsClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;

import java.net.URI;

public final class ServerConnectionUtil {

    public static final String URL_PROPERTY = "schiller.semaserver.url";

    private static String connectedUrl;
    private static ServerConnection connection;

    private ServerConnectionUtil() {
    }

    /** The connection is made once per address; a changed address gives a new one. */
    public static synchronized IServerConnection getServerConnection() {
        String url = System.getProperty(URL_PROPERTY);
        if (Strings.isBlank(url)) {
            throw new ServerConnectionException("No server address, set the system property " + URL_PROPERTY, null);
        }
        if (!url.equals(connectedUrl)) {
            closeSilent(connection);
            URI uri;
            try {
                uri = URI.create(url.trim());
            } catch (IllegalArgumentException ex) {
                throw new ServerConnectionException("Bad server address " + url, ex);
            }
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
            connection = new ServerConnection(new HttpsClientFactory(),
                    new ServerConnectionConfig(uri.getScheme(), uri.getHost(), uri.getPort(), path, EDataMediaType.XML, null));
            connectedUrl = url;
        }
        return connection;
    }

    public static void closeSilent(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // nothing left to do with what cannot be closed
            }
        }
    }
}
