// Stand-in for the maker's ECG file-format library: report files are SEMA3 zip files (see Sema3Format) that also
// hold the reference file under "ref/" and the PDF files under "pdf/"; without SEMA3 data the recording's fields
// sit in "report.properties".
package ch.schiller.ecg.fileformat.sema3;

import ch.schiller.ecg.fileformat.spi.ISemaFileExporter;
import ch.schiller.ecg.fileformat.spi.ISemaFileImporter;
import ch.schiller.ecg.fileformat.spi.model.Report;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportFileHandler implements ISemaFileImporter, ISemaFileExporter {

    private static final String REPORT_ENTRY = "report.properties";
    private static final String REF = "ref/";
    private static final String PDF = "pdf/";

    @Override
    public String buildFileName(ERecordingType recordingType) {
        return Sema3Format.buildFileName(recordingType);
    }

    @Override
    public void exportFile(URI file, Report report) throws IOException {
        final Path path = Paths.get(file);
        final Map<String, byte[]> entries = Files.exists(path) ? Sema3Format.readZip(path) : new LinkedHashMap<>();
        if (!entries.containsKey(Sema3Format.RECORDING_ENTRY)) {
            entries.put(REPORT_ENTRY, Sema3Format.toBytes(Sema3Format.toProperties(report.getRecording())));
        }
        if (report.getReferenceFile() != null) {
            entries.put(REF + report.getReferenceFile().getFileName(), Files.readAllBytes(report.getReferenceFile()));
        }
        for (Path pdfFile : report.getPdfFiles()) {
            entries.put(PDF + pdfFile.getFileName(), Files.readAllBytes(pdfFile));
        }
        Sema3Format.writeZip(path, entries);
    }

    @Override
    public Report removeReportData(URI file, ERecordingType recordingType) throws IOException {
        final Path path = Paths.get(file);
        final Map<String, byte[]> entries = Sema3Format.readZip(path);
        final Report report = new Report();
        report.setSema3Data(entries.containsKey(Sema3Format.RECORDING_ENTRY));
        final byte[] fields = report.containsSema3Data() ? entries.get(Sema3Format.RECORDING_ENTRY) : entries.get(REPORT_ENTRY);
        if (fields != null) {
            report.setRecording(Sema3Format.toRecording(Sema3Format.fromBytes(fields)));
        }
        boolean removed = false;
        for (Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String, byte[]> entry = it.next();
            final boolean ref = entry.getKey().startsWith(REF);
            if (ref || entry.getKey().startsWith(PDF)) {
                final Path out = Files.write(path.resolveSibling(entry.getKey().substring(4)), entry.getValue());
                if (ref) {
                    report.setReferenceFile(out);
                } else {
                    report.addPdfFile(out);
                }
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            Sema3Format.writeZip(path, entries);
        }
        return report;
    }
}
