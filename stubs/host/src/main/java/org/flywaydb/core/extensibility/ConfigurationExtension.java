// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.extensibility;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public interface ConfigurationExtension {
    String getConfigurationParameterFromEnvironmentVariable(String environmentVariable);

    /** The prefix, after "flyway.", of the settings that the host binds into this extension; null binds none. */
    @JsonIgnore
    default String getNamespace() {
        return null;
    }

    /** Takes this extension's settings out of the configuration. */
    default void extractParametersFromConfiguration(Map<String, String> configuration) {
    }
}
