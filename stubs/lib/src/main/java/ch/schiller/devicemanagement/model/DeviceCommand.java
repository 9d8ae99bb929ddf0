// Stand-in for the maker's device management model library: a command the server holds for a device.
package ch.schiller.devicemanagement.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceCommand {

    private String command;

    public DeviceCommand() {
    }

    public DeviceCommand(String command) {
        this.command = command;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceCommand && Objects.equals(command, ((DeviceCommand) obj).command);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(command);
    }
}
