/*
 * Remote device service that forwards to a DeviceRestService made per instance: keepAlive wraps
 * the device in a DeviceDTO and returns the set of commands the REST call hands back, while
 * getAllDevices returns the REST list unchanged.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.devicemanagement.dto.v2.DeviceDTO;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.devicemanagement.model.DeviceCommand;
import ch.schiller.persistence.semaserver.rest.DeviceRestService;
import ch.schiller.persistence.spi.IDeviceService;

import java.util.List;
import java.util.Set;

public class SemaServerDeviceService extends SemaServerAbstractService implements IDeviceService
{

    private final DeviceRestService restService;

    public SemaServerDeviceService()
    {
        restService = new DeviceRestService();
    }

    
    public Set<DeviceCommand> keepAlive(Device device)
    {
        return restService.keepAlive(new DeviceDTO(device));
    }

    
    public List<Device> getAllDevices()
    {
        return restService.getAllDevices();
    }
}
