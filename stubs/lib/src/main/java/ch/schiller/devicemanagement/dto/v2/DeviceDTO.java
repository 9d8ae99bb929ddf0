// Stand-in for the maker's device management DTO library: one device.
package ch.schiller.devicemanagement.dto.v2;

import ch.schiller.devicemanagement.model.Device;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceDTO {

    private Device device;

    public DeviceDTO() {
    }

    public DeviceDTO(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
