// Stand-in for the maker's ECG data model library: kind of recording; the names double as file extensions.
package ch.schiller.ecg.pdms.model;

import java.nio.file.Path;

public enum ERecordingType {
    restingecg, restingrhythm, exerciseecg, ergospirometry, saecg, rescue, spirometry;

    /** The constant of that name ignoring case, or null. */
    public static ERecordingType fromNameIgnoreCase(String name) {
        for (ERecordingType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /** The constant named by the file's extension (the text after the last dot), or null. */
    public static ERecordingType fromPath(Path file) {
        String name = file.getFileName().toString();
        return fromNameIgnoreCase(name.substring(name.lastIndexOf('.') + 1));
    }
}
