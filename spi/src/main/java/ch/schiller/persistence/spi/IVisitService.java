/*
 * Visit persistence contract: store, update and delete visits, look one up by uid or visit ID,
 * list a patient's visits as a non-null list, and check visit ID uniqueness.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.Visit;

import java.util.List;

import javax.annotation.Nonnull;

public interface IVisitService extends ISchillerService {

    Visit storeVisit(Visit visit);

    void updateVisit(Visit visit);

    Visit getVisitByUID(String uid);

    Visit getVisitByVisitId(String visitId);

    @Nonnull
    List<Visit> getVisitsByPatientUID(String patientUid);

    boolean isVisitIdUnique(String visitID);

    void deleteVisit(Visit visit);
}
