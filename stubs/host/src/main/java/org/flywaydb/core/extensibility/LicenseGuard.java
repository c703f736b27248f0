// Stand-in for the host's API, not the host: only the members that the plug-ins call.
// No licence key exists: nothing is licensed and every guard refuses.
package org.flywaydb.core.extensibility;

import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

public class LicenseGuard {
    public static void guard(Configuration configuration, Tier tier, String feature) {
        throw new FlywayException(feature + " needs a " + tier + " licence, and none is installed");
    }

    public static boolean isLicensed(Configuration configuration, List<Tier> tiers) {
        return false;
    }
}
