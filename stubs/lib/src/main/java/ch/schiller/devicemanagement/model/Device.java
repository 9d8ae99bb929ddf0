// Stand-in for the maker's device management model library: a device known to the server.
package ch.schiller.devicemanagement.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Device {

    private String deviceId;
    private String serialNumber;

    public Device() {
    }

    public Device(String deviceId, String serialNumber) {
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
