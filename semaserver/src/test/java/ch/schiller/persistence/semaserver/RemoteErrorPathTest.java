/*
 * Pins down how the remote services report a missing object. Lookups give null, an empty set or
 * "unique", while changes to something missing throw PersistenceException. The last test loads a
 * visit and reads its lazily loaded recording set, then deletes the recording behind it.
 */
package ch.schiller.persistence.semaserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IMedicationService;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IPdqService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** What the remote services make of the server's 404s, and lazy sets. */
class RemoteErrorPathTest extends RemoteTestBase {

    /**
     * A random id, so the server has no patient, visit, recording or medication with it.
     */
    private final String unknown = UUID.randomUUID().toString();

    @Test
    void notFoundGivesNullOrEmpty() {
        assertNull(remote(IPatientService.class).getPatientByUID(unknown));
        // A patient id the server does not know counts as unique.
        assertTrue(remote(IPatientService.class).isPatientIdUnique(unknown));
        assertNull(remote(IVisitService.class).getVisitByVisitId(unknown));
        // Visits of an unknown patient come back as an empty collection, not null.
        assertTrue(remote(IVisitService.class).getVisitsByPatientUID(unknown).isEmpty());
        assertNull(remote(IRecordingService.class).getRecording(unknown));
        // Medications of an unknown recording come back as an empty set that equals Set.of().
        assertEquals(Set.of(), remote(IMedicationService.class).getMedications(unknown));
        assertNull(remote(IMedicationService.class).getMedication(unknown));
        assertNull(remote(IPdqService.class).executePDQByPatientID(unknown));
        assertNull(remote(IPdqService.class).executePDQByVisitID(unknown));
    }

    @Test
    void notFoundFailsChanges() {
        // A Recording built here and never stored cannot be deleted; the failure is thrown, not
        // returned.
        Recording recording = new Recording();
        assertThrows(PersistenceException.class, () -> remote(IRecordingService.class).deleteRecording(recording));
        assertThrows(PersistenceException.class, () -> remote(IRecordingService.class).markRecordingAsRead(unknown));
        // Updating a visit the server never stored throws, whereas the lookups above return null.
        assertThrows(PersistenceException.class, () -> remote(IVisitService.class).updateVisit(new Visit()));
    }

    @Test
    void lazySetLoadsOnFirstRead() throws IOException {
        Recording recording = RemoteRecordingTest.remoteRecording();
        // Loading the visit by uid gives a visit whose recordings are read from the server.
        Visit visit = remote(IVisitService.class).getVisitByUID(recording.getVisit().getId());
        // Reading the size is the first access and loads the set, which holds the single
        // recording.
        assertEquals(1, visit.getRecordings().size());
        remote(IRecordingService.class).deleteRecording(recording);
        assertFalse(visit.getRecordings().isEmpty());
        assertFalse(visit.getRecordings().iterator().hasNext());
        assertEquals(0, visit.getRecordings().size());
    }
}
