// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.internal.configuration.resolvers;

import java.util.Map;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;

public class PropertyResolverContext {
    private final Map<String, Object> resolverConfigurations;

    /** @param resolverConfigurations each resolver's name and its settings */
    public PropertyResolverContext(Map<String, Object> resolverConfigurations) {
        this.resolverConfigurations = resolverConfigurations;
    }

    public Object getResolverConfiguration(String resolverName) {
        return resolverConfigurations.get(resolverName);
    }

    public String resolveValueOrThrow(String value, ProgressLogger progress, String setting) {
        if (value == null) {
            throw new FlywayException("The resolver setting '" + setting + "' is not set");
        }
        return value;
    }
}
