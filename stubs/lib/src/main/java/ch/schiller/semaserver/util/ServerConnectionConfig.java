// Stand-in for the maker's server client library: where the server is and how to talk to it.
package ch.schiller.semaserver.util;

import java.net.URI;

public class ServerConnectionConfig {

    private final URI baseUri;
    private final EDataMediaType mediaType;

    /**
     * The server name is the first path segment below host and port (none when null or empty);
     * a null media type means XML; the timeout is not used.
     */
    public ServerConnectionConfig(String protocol, String host, int port, String serverName, EDataMediaType mediaType,
            Integer timeoutMillis) {
        String path = serverName == null || serverName.isEmpty() ? "" : "/" + serverName;
        this.baseUri = URI.create(protocol + "://" + host + (port > 0 ? ":" + port : "") + path);
        this.mediaType = mediaType == null ? EDataMediaType.XML : mediaType;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public EDataMediaType getMediaType() {
        return mediaType;
    }
}
