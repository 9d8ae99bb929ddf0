// Stand-in for the maker's ECG file-format library: one recording read from a cardbin file.
package ch.schiller.ecg.fileformat.spi.model;

public class RescueData extends RecordingData {
}
