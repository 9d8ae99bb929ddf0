// Stand-in for the maker's server client library: a connection to one server on a JAX-RS client.
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.MultipartContent;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.WebServiceException;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ServerConnection implements IServerConnection {

    private final ServerConnectionConfig config;
    private final Client client;

    public ServerConnection(HttpsClientFactory clientFactory, ServerConnectionConfig config) {
        this.config = config;
        this.client = clientFactory.createClient(config);
    }

    @Override
    public ServerConnectionConfig getServerConnectionConfig() {
        return config;
    }

    @Override
    public WebTarget getWebTarget(EServerInterfaceType type, String resource, String version) {
        return client.target(config.getBaseUri()).path(type.getPath()).path(version).path(resource);
    }

    @Override
    public <T> T getData(EServerInterfaceType type, String resource, String version, Class<T> resultType) {
        return call(type, resource, version, HttpMethod.GET, null, resultType);
    }

    @Override
    public String getPlainText(EServerInterfaceType type, String resource, String version) {
        Response response = getWebTarget(type, resource, version).request(MediaType.TEXT_PLAIN_TYPE).get();
        return read(response, String.class, HttpMethod.GET, resource);
    }

    @Override
    public void postData(EServerInterfaceType type, String resource, String version, Object data) {
        call(type, resource, version, HttpMethod.POST, xml(data), null);
    }

    @Override
    public <T> T postData(EServerInterfaceType type, String resource, String version, Object data, Class<T> resultType) {
        return call(type, resource, version, HttpMethod.POST, xml(data), resultType);
    }

    @Override
    public void putData(EServerInterfaceType type, String resource, String version, Object data) {
        call(type, resource, version, HttpMethod.PUT, xml(data), null);
    }

    @Override
    public <T> T putData(EServerInterfaceType type, String resource, String version, Object data, Class<T> resultType) {
        return call(type, resource, version, HttpMethod.PUT, xml(data), resultType);
    }

    @Override
    public void delete(EServerInterfaceType type, String resource, String version) {
        call(type, resource, version, HttpMethod.DELETE, null, null);
    }

    @Override
    public void postMultipartData(EServerInterfaceType type, String resource, String version, MultipartContent content) {
        call(type, resource, version, HttpMethod.POST, multipart(content), null);
    }

    @Override
    public void putMultipartData(EServerInterfaceType type, String resource, String version, MultipartContent content) {
        call(type, resource, version, HttpMethod.PUT, multipart(content), null);
    }

    @Override
    public void close() {
        client.close();
    }

    /** A null body goes as an empty one. */
    private Entity<?> xml(Object data) {
        return Entity.entity(data == null ? "" : data, config.getMediaType().getValue());
    }

    private static Entity<?> multipart(MultipartContent content) {
        return Entity.entity(content.getMultiPart(), content.getMultiPart().getMediaType());
    }

    private <T> T call(EServerInterfaceType type, String resource, String version, String method, Entity<?> entity,
            Class<T> resultType) {
        Response response = getWebTarget(type, resource, version).request(config.getMediaType().getValue())
                .method(method, entity);
        return read(response, resultType, method, resource);
    }

    private static <T> T read(Response response, Class<T> resultType, String method, String resource) {
        try {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                String answer = response.hasEntity() ? response.readEntity(String.class) : "";
                throw new WebServiceException(method + " " + resource + " failed: " + answer, response.getStatus(), null);
            }
            return resultType != null && response.hasEntity() ? response.readEntity(resultType) : null;
        } finally {
            response.close();
        }
    }
}
