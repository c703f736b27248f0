// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.internal.configuration.resolvers;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.configuration.Configuration;

/** Resolves the values written ${NAME.KEY}, NAME being getName(). */
public interface PropertyResolver {
    boolean isLicensed(Configuration configuration);

    String getName();

    String resolve(String key, PropertyResolverContext context, ProgressLogger progress);

    /** The type that the host binds this resolver's settings into. */
    Class<?> getConfigClass();
}
