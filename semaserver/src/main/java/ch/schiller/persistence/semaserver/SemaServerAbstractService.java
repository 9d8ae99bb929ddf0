package ch.schiller.persistence.semaserver;

import ch.schiller.commons.service.EServiceType;
import ch.schiller.commons.service.ISchillerService;

/**
 * An abstract service implementation which is used for remote (sema.server) services.
 *
 */
public abstract class SemaServerAbstractService implements ISchillerService
{
    /**
     * Gets the type of the service.
     * 
     * @return The type of this service (always <em>Remote</em>).
     */
    public EServiceType getServiceType()
    {
        // Every subclass reports Remote unless it overrides this method.
        return EServiceType.Remote;
    }
}
