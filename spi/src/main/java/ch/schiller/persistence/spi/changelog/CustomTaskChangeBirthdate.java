/*
 * Liquibase custom change that rewrites patient birthdates and recomputes recording ages. execute
 * first reads each patient row into a set of id and birthdate wrappers, then writes each corrected
 * birthdate back; next it reads each recording row's Birthdate and StartTime and writes Age as
 * whole months between them. BirthdateWrapper carries one row and performs the correction. Each
 * table is read in full before its updates run, one prepared statement per row, and any database
 * error aborts the change as a CustomChangeException.
 */
package ch.schiller.persistence.spi.changelog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class CustomTaskChangeBirthdate implements CustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        final JdbcConnection connection = (JdbcConnection) database.getConnection();

        // Update patient birthdates
        for (BirthdateWrapper w : loadPatients(connection)) {
            updatePatient(connection, w);
        }

        // Update recording age
        for (BirthdateWrapper w : loadRecordings(connection)) {
            updateRecording(connection, w);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return "SEMA3 Birthdate successfully migrated";
    }

    @Override
    public void setUp() throws SetupException {
        // nothing to do here
    }

    @Override
    public void setFileOpener(ResourceAccessor ra) {
        // nothing to do here
    }

    @Override
    public ValidationErrors validate(Database dtbs) {
        // Returns an empty error list, so validation never blocks this change.
        return new ValidationErrors();
    }

    private Set<BirthdateWrapper> loadPatients(JdbcConnection connection) throws CustomChangeException {

        // equals and hashCode use only the id, so when several rows share an Id, only the first
        // one read is kept.
        final Set<BirthdateWrapper> wrapperSet = new HashSet<>();

        final String selectSQL = "SELECT Id, Birthdate FROM patient";

        try {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(selectSQL)) {

                final String fieldId = "Id";
                final String fieldBirthDate = "Birthdate";

                while (rs.next()) {
                    final Timestamp birthDate = rs.getTimestamp(fieldBirthDate);
                    // A NULL Birthdate becomes a null Long, which updatePatient later skips; other
                    // values become epoch milliseconds.
                    final BirthdateWrapper wrapper = new BirthdateWrapper(rs.getString(fieldId), birthDate != null ? birthDate.getTime() : null);
                    wrapperSet.add(wrapper);
                }
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }

        return wrapperSet;
    }

    private void updatePatient(final JdbcConnection connection, final BirthdateWrapper wrapper) throws CustomChangeException {

        // Rows without a birthdate stay untouched, and this check keeps getCorrectedBirthdate from
        // unboxing null.
        if (wrapper.getBirthdate() == null) {
            return;
        }

        final String updateSQL = "UPDATE patient SET Birthdate = ? WHERE Id = ?";

        try (PreparedStatement statement = connection.prepareStatement(updateSQL)) {
            statement.setTimestamp(1, new Timestamp(wrapper.getCorrectedBirthdate()));
            statement.setString(2, wrapper.getId());
            statement.executeUpdate();
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }

    private Set<BirthdateWrapper> loadRecordings(JdbcConnection connection) throws CustomChangeException {

        final Set<BirthdateWrapper> wrapperSet = new HashSet<>();

        final String selectSQL = "SELECT Id, Birthdate, StartTime FROM recording";

        try {
            try (Statement stmt = connection.createStatement();
                    ResultSet rs = stmt.executeQuery(selectSQL)) {

                final String fieldId = "Id";
                final String fieldBirthDate = "Birthdate";
                final String fieldStartTime = "StartTime";

                while (rs.next()) {
                    // The age is computed from the recording row's own Birthdate column, not from
                    // the patient table.
                    final Timestamp birthDate = rs.getTimestamp(fieldBirthDate);
                    final Timestamp startTime = rs.getTimestamp(fieldStartTime);
                    final BirthdateWrapper wrapper = new BirthdateWrapper(rs.getString(fieldId),
                            birthDate != null ? birthDate.getTime() : null,
                            startTime != null ? startTime.getTime() : null);

                    wrapperSet.add(wrapper);
                }
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }

        return wrapperSet;
    }

    private void updateRecording(final JdbcConnection connection, final BirthdateWrapper wrapper) throws CustomChangeException {

        // An age needs both a birthdate and a start time; otherwise Age is left as it is.
        if (wrapper.getBirthdate() == null || wrapper.getTimestamp() == null) {
            return;
        }

        // Both instants become calendar dates in the system zone, and MONTHS.between counts only
        // complete months: born on the 15th and started on the 14th twelve months later gives 11,
        // and a start before the birthdate gives a negative age.
        final LocalDate birthdate = Instant.ofEpochMilli(wrapper.getCorrectedBirthdate()).atZone(ZoneId.systemDefault()).toLocalDate();
        final long age = ChronoUnit.MONTHS.between(birthdate, Instant.ofEpochMilli(wrapper.getTimestamp()).atZone(ZoneId.systemDefault()).toLocalDate());

        final String updateSQL = "UPDATE recording SET Age = ? WHERE Id = ?";

        try (PreparedStatement statement = connection.prepareStatement(updateSQL)) {
            statement.setLong(1, age);
            statement.setString(2, wrapper.getId());
            statement.executeUpdate();
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }

    /**
     * One row's Id, birthdate in epoch milliseconds and, for recordings, the start time in epoch
     * milliseconds.
     */
    private final static class BirthdateWrapper {

        private final String id;
        private final Long birthdate;
        private final Long timestamp;

        /**
         * Patient rows have no start time, so timestamp stays null.
         */
        public BirthdateWrapper(String id, Long birthdate) {
            this.id = id;
            this.birthdate = birthdate;
            this.timestamp = null;
        }

        public BirthdateWrapper(String id, Long birthdate, Long timestamp) {
            this.id = id;
            this.birthdate = birthdate;
            this.timestamp = timestamp;
        }

        public String getId() {
            return id;
        }

        public Long getBirthdate() {
            return birthdate;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        /**
         * Call this only with a non-null birthdate. If the instant is not at hour 0 in the system
         * zone, its UTC wall-clock time is kept and placed in the system zone instead: at UTC+2,
         * 00:00 UTC on day D reads 02:00 locally, so it becomes 22:00 UTC the day before, which is
         * local midnight on D. Values already at local midnight are returned unchanged, and with a
         * UTC system zone every result equals the input.
         */
        public long getCorrectedBirthdate() {
            if (Instant.ofEpochMilli(birthdate).atZone(ZoneId.systemDefault()).getHour() != 0) {
                return Instant.ofEpochMilli(birthdate).atZone(ZoneOffset.UTC).withZoneSameLocal(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            return birthdate;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 67 * hash + Objects.hashCode(this.id);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final BirthdateWrapper other = (BirthdateWrapper) obj;
            if (!Objects.equals(this.id, other.id)) {
                return false;
            }
            return true;
        }
    }
}
