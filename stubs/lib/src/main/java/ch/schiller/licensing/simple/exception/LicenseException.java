// Stand-in for the maker's licensing library: a license was refused.
package ch.schiller.licensing.simple.exception;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
