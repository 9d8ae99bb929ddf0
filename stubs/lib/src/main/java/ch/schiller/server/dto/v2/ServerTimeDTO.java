// Stand-in for the maker's server DTO library: the server's current time with its zone.
package ch.schiller.server.dto.v2;

import ch.schiller.ecg.pdms.model.XmlTimeAdapters;

import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerTimeDTO {

    @XmlJavaTypeAdapter(XmlTimeAdapters.ZonedDateTimeAdapter.class)
    private ZonedDateTime local;

    public ServerTimeDTO() {
    }

    public ServerTimeDTO(ZonedDateTime local) {
        this.local = local;
    }

    public ZonedDateTime getLocal() {
        return local;
    }
}
