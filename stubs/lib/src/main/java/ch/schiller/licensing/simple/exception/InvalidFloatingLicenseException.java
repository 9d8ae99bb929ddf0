// Stand-in for the maker's licensing library: the server found no valid floating license.
package ch.schiller.licensing.simple.exception;

public class InvalidFloatingLicenseException extends LicenseException {

    public InvalidFloatingLicenseException(String message) {
        super(message);
    }
}
