// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.internal.license;

public enum Edition {
    ENTERPRISE
}
