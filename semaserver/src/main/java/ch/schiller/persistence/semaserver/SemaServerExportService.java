/*
 * Passes an export request for one recording ID to the REST export service and returns its boolean
 * result unchanged; it holds no state besides that service.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.persistence.semaserver.rest.ServerExportRestService;
import ch.schiller.persistence.spi.IServerExportService;

public class SemaServerExportService extends SemaServerAbstractService implements IServerExportService {

    private final ServerExportRestService exportService;

    public SemaServerExportService() {
        exportService = new ServerExportRestService();
    }

    public boolean exportRecording(String recordingUID) {
        return exportService.exportRecording(recordingUID);
    }

}
