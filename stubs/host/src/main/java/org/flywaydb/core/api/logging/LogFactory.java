// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.api.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return message -> System.err.println("WARNING: " + message);
    }
}
