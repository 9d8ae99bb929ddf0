package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.devicemanagement.model.DeviceCommand;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Device-facing persistence: keep-alive handling plus a device listing.
 */
public interface IDeviceService extends ISchillerService {

    /**
     *
     * @param device The device who, identified by the uid, has send a keepAlive.
     * @return set of DeviceCommands for device
     */
    Set<DeviceCommand> keepAlive(Device device);

    /**
     * Never returns null, so an empty list means no devices.
     */
    @Nonnull
    List<Device> getAllDevices();
}
