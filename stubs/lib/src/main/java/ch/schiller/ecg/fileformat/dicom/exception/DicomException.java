// Stand-in for the maker's ECG file-format library: a failed DICOM export.
package ch.schiller.ecg.fileformat.dicom.exception;

public class DicomException extends Exception {

    public DicomException(String message, Throwable cause) {
        super(message, cause);
    }
}
