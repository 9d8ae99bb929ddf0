// Stand-in for the maker's commons library: finds services registered by a start (register) or
// through java.util.ServiceLoader (META-INF/services), and keeps what it found.
package ch.schiller.commons.lookup;

import ch.schiller.commons.service.EServiceType;
import ch.schiller.commons.service.ISchillerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceLookup {

    private static final Map<Class<?>, List<Object>> SERVICES = new ConcurrentHashMap<>();

    private ServiceLookup() {
    }

    /** Registers an instance that a start creates; it is found before those of the ServiceLoader. */
    public static synchronized <T> void register(Class<T> type, T instance) {
        List<Object> found = new ArrayList<>(lookupAll(type));
        found.remove(instance);
        found.add(0, instance);
        SERVICES.put(type, found);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> List<T> lookupAll(Class<T> type) {
        return (List<T>) SERVICES.computeIfAbsent(type, t -> {
            List<Object> found = new ArrayList<>();
            ServiceLoader.load(t).forEach(found::add);
            return found;
        });
    }

    public static <T> T lookup(Class<T> type) {
        List<T> found = lookupAll(type);
        if (found.isEmpty()) {
            throw new NoSuchElementException("No service registered for " + type.getName());
        }
        return found.get(0);
    }

    public static <T> T lookupService(Class<T> type, EServiceType serviceType) {
        for (T service : lookupAll(type)) {
            if (!(service instanceof ISchillerService) || ((ISchillerService) service).getServiceType() == serviceType) {
                return service;
            }
        }
        throw new NoSuchElementException("No " + serviceType + " service registered for " + type.getName());
    }
}
