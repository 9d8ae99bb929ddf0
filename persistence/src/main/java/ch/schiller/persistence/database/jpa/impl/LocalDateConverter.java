package ch.schiller.persistence.database.jpa.impl;

import java.sql.Timestamp;
import java.time.LocalDate;

import javax.persistence.AttributeConverter;

/**
 * An attribute converter class for converting [java.time.LocalDate] objects into timestamp fields and vice versa.
 */
public final class LocalDateConverter implements AttributeConverter<LocalDate, Timestamp> {

    @Override
    public Timestamp convertToDatabaseColumn(final LocalDate date) {
        // Epoch day times 86 400 000 ms gives midnight UTC. For example, 1970-01-02 becomes 86 400
        // 000.
        return (date != null) ? new Timestamp(date.toEpochDay() * 24L * 3600L * 1000L) : null;
    }

    @Override
    public LocalDate convertToEntityAttribute(final Timestamp timestamp) {
        // Integer division truncates toward zero. Values written above are exact multiples and
        // round-trip unchanged.
        return (timestamp != null) ? LocalDate.ofEpochDay(timestamp.getTime() / 86400000L) : null;
    }

}
