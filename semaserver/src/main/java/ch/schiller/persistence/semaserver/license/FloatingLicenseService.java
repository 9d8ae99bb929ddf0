/*
 * Checks a device's floating license in and out on the server by wrapping the Device in a
 * DeviceDTO and delegating to a LicenseRestService.
 */
package ch.schiller.persistence.semaserver.license;

import ch.schiller.devicemanagement.dto.v2.DeviceDTO;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.license.model.floating.FloatingLicense;
import ch.schiller.licensing.simple.exception.LicenseException;
import ch.schiller.persistence.semaserver.SemaServerAbstractService;
import ch.schiller.persistence.semaserver.rest.LicenseRestService;

public class FloatingLicenseService extends SemaServerAbstractService {

    private final LicenseRestService restService = new LicenseRestService();

    public void checkin(Device device) {
        restService.checkin(new DeviceDTO(device));
    }

    /**
     * Returns the license the server grants. LicenseException subclasses raised by the REST layer
     * for 403 and 409 responses reach the caller unchanged.
     */
    public FloatingLicense checkout(Device device) throws LicenseException {
        return restService.checkout(new DeviceDTO(device));
    }

}
