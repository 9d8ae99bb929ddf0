/*
 * Runs a PDQ lookup of a Patient by patient ID or of a Visit by visit ID; either may return null,
 * and arguments are non-null by default.
 */
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.ISchillerService;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface IPdqService extends ISchillerService {

    @Nullable
    Patient executePDQByPatientID(String patientId);

    @Nullable
    Visit executePDQByVisitID(String visitId);
}
