/*
 * Default helpers shared by the package's REST services: indexing IUnique objects by their id, and
 * the common rule that a 404 is not an error.
 */
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.ecg.pdms.model.IUnique;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

interface IRestService {

    default <T extends IUnique> Map<String, T> createUUidToObjectMap(Collection<T> objects) {
        Map<String, T> uuidToObjectMap = new HashMap<>();
        for (T object : objects) {
            // An object with the same id as an earlier one overwrites it, so the last one in
            // iteration order wins.
            uuidToObjectMap.put(object.getId(), object);
        }
        return uuidToObjectMap;
    }

    default void rethrowIfNot404(String message, WebServiceException ex) {
        // Returning here lets the caller choose its own empty result for a 404, such as null or an
        // empty list.
        if (ex.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
            // ignore status code 404 - resource not found
            return;
        }
        throw new PersistenceException(message, ex);
    }
}
