/*
 * Stores, updates and loads visits on the server through a VisitRestService. Before sending,
 * createStrippedVisit clones the visit and empties its recordings and cached values, so only the
 * visit and its patient link are transmitted. Loaded DTOs go through resolveVisitDeps to become
 * Visit models; single lookups wrap the DTO in a one-element set and take element 0 of the result.
 * After a store, the patient's visits hold the server's returned copy in place of the caller's
 * object.
 */
package ch.schiller.persistence.semaserver;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.dto.v1.VisitDTO;
import ch.schiller.ecg.pdms.dto.v1.VisitlistDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.rest.VisitRestService;
import ch.schiller.persistence.spi.IVisitService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class SemaServerVisitService extends SemaServerAbstractService implements IVisitService {

    private final VisitRestService restService = new VisitRestService();

    @Override
    public Visit storeVisit(Visit visit) {
        // Remove all recording references
        final Visit visitOnly = createStrippedVisit(visit);

        // The patient is read from the caller's visit, so the swap below edits the same Patient
        // object the caller holds.
        final Patient patient = visit.getPatient();
        final Visit storedVisit = restService.storeVisit(new VisitDTO(visitOnly, null, false));

        // Removes the caller's visit before adding the copy returned by the server, so the patient
        // afterwards refers to the returned instance.
        patient.removeVisit(visit);
        patient.addVisit(storedVisit);
        return storedVisit;
    }

    @Override
    public void updateVisit(Visit visit) {
        // Remove all recording references
        final Visit visitOnly = createStrippedVisit(visit);
        restService.updateVisit(new VisitDTO(visitOnly, null, false));
    }

    @Override
    public Visit getVisitByUID(String visitUID) {
        VisitDTO visitDTO = restService.getVisit(visitUID);
        if (visitDTO != null) {
            // Return resolved visit from list
            return restService.resolveVisitDeps(Collections.singleton(visitDTO)).get(0);
        }
        return null;
    }

    @Override
    public Visit getVisitByVisitId(String visitID) {
        // Do not load empty visit ids
        if (Strings.isBlank(visitID)) {
            throw new IllegalArgumentException("Loading a visit by empty ID is not allowed. Empty visits cannot be searched by only the visitID");
        }

        VisitDTO visitDTO = restService.getVisitByVisitID(visitID);
        if (visitDTO == null) {
            return null;
        }

        // Return resolved visit from list
        return restService.resolveVisitDeps(Collections.singleton(visitDTO)).get(0);
    }

    @Override
    public List<Visit> getVisitsByPatientUID(String patientUUID) {
        // A blank UID is rejected before any request is made. A missing list from the server
        // becomes an empty list rather than null.
        if (Strings.isBlank(patientUUID)) {
            throw new IllegalArgumentException("Loading visits by empty patient UID is not allowed.");
        }
        VisitlistDTO visitlistDTO = restService.getVisitsByPatientUID(patientUUID);
        if (visitlistDTO == null) {
            return Collections.emptyList();
        }
        return restService.resolveVisitDeps(visitlistDTO.getVisitlist());
    }

    @Override
    public boolean isVisitIdUnique(String visitID) {
        // The id counts as unique only when the server returns no visit for it. A blank id does
        // not return false; it throws IllegalArgumentException from getVisitByVisitId.
        Visit remoteVisit = getVisitByVisitId(visitID);
        return remoteVisit == null;
    }

    private Visit createStrippedVisit(Visit visit) {
        // The clone keeps the original patient reference but gets new empty recording and
        // cache-value sets. The caller's own visit object keeps its recordings.
        Visit strippedVisit = visit.clone();
        strippedVisit.setPatient(visit.getPatient());
        strippedVisit.setRecordings(new HashSet<>());
        strippedVisit.setVisitCacheValues(new HashSet<>());
        return strippedVisit;
    }

    @Override
    public void deleteVisit(Visit visit) {
        throw new UnsupportedOperationException();
    }
}
