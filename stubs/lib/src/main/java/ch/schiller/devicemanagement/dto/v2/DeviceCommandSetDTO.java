// Stand-in for the maker's device management DTO library: the commands pending for a device.
package ch.schiller.devicemanagement.dto.v2;

import ch.schiller.devicemanagement.model.DeviceCommand;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceCommandSetDTO {

    private Set<DeviceCommand> deviceCommandSet = new HashSet<>();

    public DeviceCommandSetDTO() {
    }

    public DeviceCommandSetDTO(Set<DeviceCommand> deviceCommandSet) {
        this.deviceCommandSet = deviceCommandSet;
    }

    public Set<DeviceCommand> getDeviceCommandSet() {
        return deviceCommandSet;
    }
}
