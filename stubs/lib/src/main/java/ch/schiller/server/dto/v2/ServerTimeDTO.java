// Stand-in for the maker's server DTO library: the server's current time with its zone.
package ch.schiller.server.dto.v2;

import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerTimeDTO {

    @XmlJavaTypeAdapter(ZonedDateTimeAdapter.class)
    private ZonedDateTime local;

    public ServerTimeDTO() {
    }

    public ServerTimeDTO(ZonedDateTime local) {
        this.local = local;
    }

    public ZonedDateTime getLocal() {
        return local;
    }

    /** ISO text with the zone id, e.g. 2024-05-01T10:15:30+02:00[Europe/Zurich]. */
    public static class ZonedDateTimeAdapter extends XmlAdapter<String, ZonedDateTime> {

        @Override
        public ZonedDateTime unmarshal(String text) {
            return ZonedDateTime.parse(text);
        }

        @Override
        public String marshal(ZonedDateTime dateTime) {
            return dateTime.toString();
        }
    }
}
