// Stand-in for the maker's licensing library: every floating license is in use.
package ch.schiller.licensing.simple.exception;

public class MaxFloatingLicenseException extends LicenseException {

    public MaxFloatingLicenseException(String message) {
        super(message);
    }
}
