/*
 * Record holding the url that DaprResolver fetches secrets from, with a null namespace and no
 * environment variable mapped.
 */
package org.flywaydb.secretsmanagement;

import org.flywaydb.core.extensibility.ConfigurationExtension;

public record DaprResolverConfigurationExtension (String url) implements ConfigurationExtension {
    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        return null;
    }
}
