/*
 * Patient persistence contract: look up one patient by uid or by patient ID, list matches to a
 * Query as SimplePatient rows or count them, store, update or delete a patient, and check whether
 * a patient ID is unique.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.SimplePatient;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters are non-null unless annotated otherwise, and both single lookups may return null when
 * nothing matches.
 */
@ParametersAreNonnullByDefault
public interface IPatientService extends ISchillerService {

    @Nullable
    Patient getPatientByUID(String uid);

    @Nullable
    Patient getPatientByPatientID(String patientId);

    @Nonnull
    List<SimplePatient> getSimplePatientList(Query<Patient> query);

    long getNumberOfObjects(Query<Patient> query);

    Patient storePatient(Patient patient);

    void updatePatient(Patient patient);

    void deletePatient(Patient patient);

    boolean isPatientIdUnique(String patientID);
}
