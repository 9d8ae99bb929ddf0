// Stand-in for the maker's ECG data model library: entities travel as XML by field, java.time as ISO text.
@XmlAccessorType(XmlAccessType.FIELD)
@XmlJavaTypeAdapters({
    @XmlJavaTypeAdapter(value = XmlTimeAdapters.ZonedDateTimeAdapter.class, type = ZonedDateTime.class),
    @XmlJavaTypeAdapter(value = XmlTimeAdapters.LocalDateAdapter.class, type = LocalDate.class)
})
package ch.schiller.ecg.pdms.model;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
