/*
 * License contract: load a license, set a license key or import a license file, ask which EOption
 * values it grants, watch one option through a read-only JavaFX property, and read the expiry date
 * and trial status.
 */
package ch.schiller.persistence.spi;

import ch.schiller.license.model.EOption;
import ch.schiller.licensing.simple.exception.LicenseException;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface ILicenseService {

    void loadLicense() throws LicenseException;

    ReadOnlyBooleanProperty optionProperty(EOption option);

    boolean hasOption(EOption option);

    Set<EOption> getOptions();

    /**
     * Asks hasOption for each EOption constant, so the result follows hasOption rather than
     * getOptions; each call builds a new EnumSet, which is empty when no option is granted.
     */
    default Set<EOption> getLicensedOptions() {
        EnumSet<EOption> options = EnumSet.noneOf(EOption.class);
        EnumSet.allOf(EOption.class).stream().filter(o -> hasOption(o)).forEach(o -> options.add(o));
        return options;
    }

    void releaseLicense();

    LocalDate getExpirationDate();

    boolean isTrialLicense();

    void setLicenseKey(String licenseKey) throws LicenseException;

    void importLicenseFile(Path file) throws LicenseException;

}
