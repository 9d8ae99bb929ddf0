// Stand-in for the maker's ECG data model library: java.time values as ISO text in XML.
package ch.schiller.ecg.pdms.model;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class XmlTimeAdapters {

    private XmlTimeAdapters() {
    }

    public static final class ZonedDateTimeAdapter extends XmlAdapter<String, ZonedDateTime> {
        @Override
        public ZonedDateTime unmarshal(String text) {
            return ZonedDateTime.parse(text);
        }

        @Override
        public String marshal(ZonedDateTime value) {
            return value.toString();
        }
    }

    public static final class LocalDateAdapter extends XmlAdapter<String, LocalDate> {
        @Override
        public LocalDate unmarshal(String text) {
            return LocalDate.parse(text);
        }

        @Override
        public String marshal(LocalDate value) {
            return value.toString();
        }
    }
}
