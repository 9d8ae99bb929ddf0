// Stand-in for the maker's device management DTO library: a list of devices.
package ch.schiller.devicemanagement.dto.v2;

import ch.schiller.devicemanagement.model.Device;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DevicelistDTO {

    private List<Device> devicelist = new ArrayList<>();

    public DevicelistDTO() {
    }

    public DevicelistDTO(List<Device> devicelist) {
        this.devicelist = devicelist;
    }

    public List<Device> getDevicelist() {
        return devicelist;
    }
}
