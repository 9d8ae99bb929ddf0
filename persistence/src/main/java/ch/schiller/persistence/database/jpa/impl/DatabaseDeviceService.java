/*
 * Device service whose methods return empty immutable collections and never touch the database.
 */
package ch.schiller.persistence.database.jpa.impl;

import ch.schiller.devicemanagement.model.Device;
import ch.schiller.devicemanagement.model.DeviceCommand;
import ch.schiller.persistence.database.jpa.AbstractDatabaseService;
import ch.schiller.persistence.spi.IDeviceService;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class DatabaseDeviceService extends AbstractDatabaseService implements IDeviceService {
    @Override
    public Set<DeviceCommand> keepAlive(Device device) {
        // No commands are ever returned, whatever device is passed.
        return Collections.emptySet();
    }

    @Override
    public List<Device> getAllDevices() {
        return Collections.emptyList();
    }
}
