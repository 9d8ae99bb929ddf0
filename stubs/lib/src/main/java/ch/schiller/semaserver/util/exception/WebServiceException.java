// Stand-in for the maker's server client library: the server answered with a status outside 2xx.
package ch.schiller.semaserver.util.exception;

public class WebServiceException extends ServerConnectionException {

    private final int statusCode;

    public WebServiceException(String message, int statusCode, Throwable cause) {
        super(message + " (HTTP " + statusCode + ")", cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
