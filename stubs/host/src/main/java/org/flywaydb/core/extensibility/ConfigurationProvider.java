// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.extensibility;

import java.util.Map;

import org.flywaydb.core.api.configuration.ClassicConfiguration;

public interface ConfigurationProvider<T extends ConfigurationExtension> {
    Class<? extends ConfigurationExtension> getConfigurationExtensionClass();

    /** The form the host calls. */
    default Map<String, String> getConfiguration(T configurationExtension, ClassicConfiguration configuration) throws Exception {
        return getConfiguration(configurationExtension);
    }

    default Map<String, String> getConfiguration(T configurationExtension) throws Exception {
        return getConfiguration(configurationExtension, new ClassicConfiguration());
    }
}
