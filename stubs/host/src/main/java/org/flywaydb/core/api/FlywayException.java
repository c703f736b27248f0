// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.api;

public class FlywayException extends RuntimeException {
    public FlywayException(String message) {
        super(message);
    }

    public FlywayException(String message, Throwable cause, CoreErrorCode errorCode) {
        super(message, cause);
    }
}
