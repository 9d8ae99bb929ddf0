// Stand-in for the maker's server client library: no connection to the server could be made.
package ch.schiller.semaserver.util.exception;

public class ServerConnectionException extends RuntimeException {

    public ServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
