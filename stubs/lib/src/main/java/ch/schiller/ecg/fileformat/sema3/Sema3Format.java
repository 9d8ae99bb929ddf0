// Stand-in for the maker's ECG file-format library: the simple SEMA3 form of this stand-in. A SEMA3 file is a zip
// whose entry "recording.properties" holds the recording's fields ("recording.", "visit.", "patient.") and its
// ECG data ("data."); a delta file "<file>.deltaN" holds the properties changed since, "-key" for a removed one.
package ch.schiller.ecg.fileformat.sema3;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class Sema3Format {

    public static final String RECORDING_ENTRY = "recording.properties";
    static final String REMOVED = "-";
    private static final String DATA = "data.";

    private Sema3Format() {
    }

    static String buildFileName(ERecordingType recordingType) {
        return UUID.randomUUID() + "." + recordingType.name();
    }

    public static Properties toProperties(RecordingData recordingData) {
        final Properties properties = toProperties(recordingData.getRecording());
        recordingData.getValues().forEach((key, value) -> properties.setProperty(DATA + key, value));
        return properties;
    }

    static Properties toProperties(Recording recording) {
        final Properties properties = new Properties();
        put(properties, "recording.id", recording.getId());
        put(properties, "recording.type", recording.getRecordingType());
        put(properties, "recording.startTime", recording.getStartTime());
        final Visit visit = recording.getVisit();
        if (visit != null) {
            put(properties, "visit.id", visit.getId());
            put(properties, "visit.visitId", visit.getVisitId());
            final Patient patient = visit.getPatient();
            if (patient != null) {
                put(properties, "patient.id", patient.getId());
                put(properties, "patient.patientId", patient.getPatientId());
                put(properties, "patient.lastName", patient.getLastName());
                put(properties, "patient.firstName", patient.getFirstName());
                put(properties, "patient.birthdate", patient.getBirthdate());
            }
        }
        return properties;
    }

    private static void put(Properties properties, String key, Object value) {
        if (value != null) {
            properties.setProperty(key, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
        }
    }

    /** A new recording with a new visit and patient, carrying the fields the properties hold. */
    static Recording toRecording(Properties properties) {
        final Patient patient = new Patient();
        patient.setId(properties.getProperty("patient.id", patient.getId()));
        patient.setPatientId(properties.getProperty("patient.patientId"));
        patient.setLastName(properties.getProperty("patient.lastName"));
        patient.setFirstName(properties.getProperty("patient.firstName"));
        patient.setBirthdate(get(properties, "patient.birthdate", LocalDate::parse));
        final Visit visit = new Visit();
        visit.setId(properties.getProperty("visit.id", visit.getId()));
        visit.setVisitId(properties.getProperty("visit.visitId"));
        final Recording recording = new Recording();
        recording.setId(properties.getProperty("recording.id", recording.getId()));
        recording.setRecordingType(get(properties, "recording.type", ERecordingType::valueOf));
        recording.setStartTime(get(properties, "recording.startTime", ZonedDateTime::parse));
        patient.addVisit(visit);
        visit.addRecording(recording);
        return recording;
    }

    private static <V> V get(Properties properties, String key, Function<String, V> parse) {
        final String value = properties.getProperty(key);
        return value == null ? null : parse.apply(value);
    }

    public static <T extends RecordingData> T toData(Properties properties, Class<T> type) throws IOException {
        final T data;
        try {
            data = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Cannot create " + type.getName(), ex);
        }
        data.setRecording(toRecording(properties));
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(DATA)) {
                data.getValues().put(key.substring(DATA.length()), properties.getProperty(key));
            }
        }
        return data;
    }

    /** The SEMA3 entry of the file with the file's delta files applied in order. */
    static Properties readCurrent(Path file) throws IOException {
        final byte[] entry = readZip(file).get(RECORDING_ENTRY);
        if (entry == null) {
            throw new IOException("No SEMA3 data in " + file);
        }
        final Properties properties = fromBytes(entry);
        for (int index = 1; ; index++) {
            final Path deltaFile = file.resolveSibling(file.getFileName() + ".delta" + index);
            if (Files.notExists(deltaFile)) {
                return properties;
            }
            final Properties delta = fromBytes(Files.readAllBytes(deltaFile));
            for (String key : delta.stringPropertyNames()) {
                if (key.startsWith(REMOVED)) {
                    properties.remove(key.substring(REMOVED.length()));
                } else {
                    properties.setProperty(key, delta.getProperty(key));
                }
            }
        }
    }

    public static Map<String, byte[]> readZip(Path file) throws IOException {
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    public static void writeZip(Path file, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    public static byte[] toBytes(Properties properties) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.store(out, null);
        return out.toByteArray();
    }

    public static Properties fromBytes(byte[] bytes) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            properties.load(in);
        }
        return properties;
    }
}
