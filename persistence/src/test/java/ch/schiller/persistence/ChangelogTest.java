/*
 * Checks the Liquibase changelog on an in-memory H2 database. The change sets with context schema
 * run first, on their own. Rows in the old form are then written with plain JDBC, and
 * LocalDatabase.migrate applies the rest. The assertions read back rewritten dates, a computed
 * age, merged devices with their roles, folded report settings and a new export row. The default
 * time zone and H2's cached calendar are switched to Europe/Zurich for the run and restored
 * afterwards.
 */
package ch.schiller.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.persistence.database.jpa.LocalDatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.util.DateTimeUtils;
import org.junit.jupiter.api.Test;

/** The changelog makes the schema, and its four migrations rewrite the old-form rows put in before them. */
class ChangelogTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive when a connection closes. The
     * schema connection, the test connection and the one that migrate opens therefore all see the
     * same data.
     */
    private static final String URL = "jdbc:h2:mem:changelog;DB_CLOSE_DELAY=-1";

    @Test
    void schemaAndMigrations() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The birthdate rewrite depends on the local zone; resetting H2's calendar makes it use
        // the new default instead of a cached one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        DateTimeUtils.resetCalendar();
        try (Connection connection = DriverManager.getConnection(URL, "sa", "")) {
            try (Connection schema = DriverManager.getConnection(URL, "sa", "")) {
                // Only change sets with context schema run here, which leaves the migrations for
                // LocalDatabase.migrate below.
                new Liquibase(LocalDatabase.CHANGELOG, new ClassLoaderResourceAccessor(), new JdbcConnection(schema)).update("schema", "");
            }
            // a birthdate as formerly stored: UTC midnight, 02:00 in Zurich
            Timestamp oldBirthdate = new Timestamp(LocalDate.of(1980, 5, 15).toEpochDay() * 86_400_000L);
            // p1 holds UTC midnight, which the migration must move to local midnight; p2 already
            // holds local midnight and must stay as it is.
            execute(connection, "INSERT INTO patient (Id, Birthdate) VALUES (?, ?), (?, ?)",
                    "p1", oldBirthdate, "p2", Timestamp.valueOf("1990-01-01 00:00:00"));
            execute(connection, "INSERT INTO recording (Id, Birthdate, StartTime) VALUES (?, ?, ?)",
                    "r1", oldBirthdate, Timestamp.valueOf("2020-05-14 10:00:00"));
            // d1 and d3 share serial S1 and d4 has a blank serial; the checks below expect two
            // devices left, one with S1 and one with S2.
            execute(connection, "INSERT INTO device (Id, DeviceId, SerialNr, Model) VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
                    "d1", "DEV1", "S1", "AT-102", "d2", "DEV2", "S2", "AT-1", "d3", "DEV3", "S1", "AT-2", "d4", "DEV4", " ", "AT-3");
            execute(connection, "INSERT INTO devicerole (Id, RoleName, FK_Device) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                    "x1", "Cardiology", "d1", "x2", "Admin", "d1", "x3", "Other", "d3");
            execute(connection, "INSERT INTO settingsentity (Id, SettingKey, SettingValue) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                    "s1", "semaserver.reporting.paperformat", "Letter", "s2", "semaserver.reporting.restingecg.leadgroup_12", "KEY12",
                    "s3", "semaserver.reporting.pdf.filename", "report.pdf", "s4", "semaserver.export.interpretation.restriction.enabled", "1");

            LocalDatabase.migrate(URL);

            assertEquals(Timestamp.valueOf("1980-05-15 00:00:00"), value(connection, "SELECT Birthdate FROM patient WHERE Id = ?", "p1"));
            assertEquals(Timestamp.valueOf("1990-01-01 00:00:00"), value(connection, "SELECT Birthdate FROM patient WHERE Id = ?", "p2"));
            // 479 is the number of whole months from 1980-05-15 to 2020-05-14; the start time
            // falls one day before the fortieth birthday, which would give 480.
            assertEquals(479L, value(connection, "SELECT Age FROM recording"));

            assertEquals(2L, value(connection, "SELECT COUNT(*) FROM t_device"));
            // d2 had no roles, so its device gets no group.
            assertNull(value(connection, "SELECT FK_DeviceGroup FROM t_device WHERE SerialNumber = ?", "S2"));
            Set<Object> roles = new HashSet<>();
            // Only d1's roles, Cardiology and Admin, may hang on the S1 device's group; d3's Other
            // role must not.
            try (PreparedStatement statement = prepare(connection, "SELECT r.Name FROM t_device d JOIN t_devicerole r ON r.FK_DeviceGroup = d.FK_DeviceGroup"
                    + " WHERE d.SerialNumber = ? AND d.Model = ? AND d.ApplicationId = ?", "S1", "AT-102", "APPL1");
                    ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
            assertEquals(Set.of("Cardiology", "Admin"), roles);

            // The separate reporting keys are folded into one XML value under
            // semaserver.reporting.config.
            String config = (String) value(connection, "SELECT SettingValue FROM settingsentity WHERE SettingKey = ?", "semaserver.reporting.config");
            assertTrue(config.contains("<paperFormat>Letter</paperFormat>"), config);
            assertTrue(config.contains("<printInterpretationIfValidated>true</printInterpretationIfValidated>"), config);
            assertTrue(config.contains("leadgroup=\"12\"") && config.contains("key=\"KEY12\""), config);
            assertTrue(config.contains("key=\"RECG_SUMMARY_1PAGE\""), config);
            assertFalse(config.contains("RHYTHMS_10S_25MMS_1PAGE"), config);
            // Of all the reporting entries, only the folded key is left.
            assertEquals(1L, value(connection, "SELECT COUNT(*) FROM settingsentity WHERE SettingKey LIKE ?", "semaserver.reporting.%"));
            // The PDF file name setting moves, with its value, from the reporting keys to the
            // export keys.
            assertEquals("report.pdf", value(connection, "SELECT SettingValue FROM settingsentity WHERE SettingKey = ?", "semaserver.export.pdf.filename"));

            // The migration adds one export row with r1's Id, with Billed and Counter both 1.
            assertEquals(1L, value(connection, "SELECT COUNT(*) FROM export WHERE Id = ? AND Billed = 1 AND Counter = 1", "r1"));
            // The database would outlive the test because of DB_CLOSE_DELAY, so everything is
            // dropped for any later run in the same JVM.
            execute(connection, "DROP ALL OBJECTS");
        } finally {
            // Restores the caller's zone and recomputes H2's calendar from it, even when an
            // assertion failed.
            TimeZone.setDefault(zone);
            DateTimeUtils.resetCalendar();
        }
    }

    /**
     * Binds the values in order to the 1-based JDBC parameters; the caller closes the statement.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private static void execute(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            statement.execute();
        }
    }

    private static Object value(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = prepare(connection, sql, values); ResultSet rs = statement.executeQuery()) {
            // Only the first row is read; every query here yields one.
            rs.next();
            Object value = rs.getObject(1);
            // CLOBs come back as String and timestamps through getTimestamp, so results compare
            // directly with String and Timestamp.valueOf values.
            return value instanceof java.sql.Clob ? rs.getString(1) : value instanceof Timestamp ? rs.getTimestamp(1) : value;
        }
    }
}
