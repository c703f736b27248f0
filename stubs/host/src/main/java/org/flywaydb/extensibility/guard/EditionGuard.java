// Stand-in for the host's API, not the host: only the members that the plug-ins call.
// No licence key exists: every guard refuses.
package org.flywaydb.extensibility.guard;

import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.license.Edition;

public class EditionGuard {
    public static void guard(List<Edition> editions, String feature) {
        throw new FlywayException(feature + " needs one of the editions " + editions + ", and none is installed");
    }
}
