package ch.schiller.persistence.semaserver;

import ch.schiller.persistence.semaserver.rest.GeneralRestService;
import ch.schiller.server.dto.v2.ServerTimeDTO;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * A service that delegates to the ITB web service to access current time
 * information from the server.
 *
 */
public final class SemaServerDateTimeService extends SemaServerAbstractService
{

    private final GeneralRestService restService;

    public SemaServerDateTimeService()
    {
        restService = new GeneralRestService();
    }

    /**
     * Gets the current date and time of the server.
     * 
     * @return The <code>ZonedDateTime</code> containing the current date and time
     *         provided by the ITB web service.
     */
    
    public ZonedDateTime getServerDateTime()
    {
        // Each call makes a fresh server request and nothing is cached, so time and zone may come
        // from different responses.
        ServerTimeDTO serverTimeDTO = restService.getTimeInfo();
        if ( serverTimeDTO != null )
        {
            return serverTimeDTO.getLocal();
        }
        else
        {
            // Null means the server returned no time information.
            return null;
        }
    }

    /**
     * Gets the time zone of the server.
     * 
     * @return The <code>ZoneId</code> containing the default time zone provided
     *         by the ITB web service.
     */
    
    public ZoneId getServerTimeZone()
    {
        // The time is fetched again only to read its zone; a null DTO gives null here too.
        ServerTimeDTO serverTimeDTO = restService.getTimeInfo();
        if ( serverTimeDTO != null )
        {
            return serverTimeDTO.getLocal().getZone();
        }
        else
        {
            return null;
        }
    }

}
