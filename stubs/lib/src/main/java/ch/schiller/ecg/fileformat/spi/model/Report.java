// Stand-in for the maker's ECG file-format library: a report file's recording with its reference and PDF files.
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.pdms.model.Recording;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Report {

    private Recording recording;
    private Path referenceFile;
    private final List<Path> pdfFiles = new ArrayList<>();
    private boolean sema3Data;

    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    public Path getReferenceFile() {
        return referenceFile;
    }

    public void setReferenceFile(Path referenceFile) {
        this.referenceFile = referenceFile;
    }

    public List<Path> getPdfFiles() {
        return pdfFiles;
    }

    public void addPdfFile(Path pdfFile) {
        pdfFiles.add(pdfFile);
    }

    public boolean containsSema3Data() {
        return sema3Data;
    }

    public void setSema3Data(boolean sema3Data) {
        this.sema3Data = sema3Data;
    }
}
