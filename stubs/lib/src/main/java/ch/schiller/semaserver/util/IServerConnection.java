// Stand-in for the maker's server client library: requests to one server; a status outside 2xx throws WebServiceException.
package ch.schiller.semaserver.util;

import javax.ws.rs.client.WebTarget;

public interface IServerConnection extends AutoCloseable {

    ServerConnectionConfig getServerConnectionConfig();

    /** The target {@code <base>/<public|private>/<version>/<resource>}. */
    WebTarget getWebTarget(EServerInterfaceType type, String resource, String version);

    /** Null when the answer has no body. */
    <T> T getData(EServerInterfaceType type, String resource, String version, Class<T> resultType);

    String getPlainText(EServerInterfaceType type, String resource, String version);

    void postData(EServerInterfaceType type, String resource, String version, Object data);

    <T> T postData(EServerInterfaceType type, String resource, String version, Object data, Class<T> resultType);

    void putData(EServerInterfaceType type, String resource, String version, Object data);

    <T> T putData(EServerInterfaceType type, String resource, String version, Object data, Class<T> resultType);

    void delete(EServerInterfaceType type, String resource, String version);

    void postMultipartData(EServerInterfaceType type, String resource, String version, MultipartContent content);

    void putMultipartData(EServerInterfaceType type, String resource, String version, MultipartContent content);

    @Override
    void close();
}
