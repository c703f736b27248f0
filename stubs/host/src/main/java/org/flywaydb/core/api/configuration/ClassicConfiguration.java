// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.api.configuration;

import java.util.HashMap;
import java.util.Map;

public class ClassicConfiguration implements Configuration {
    private final Map<String, String> properties = new HashMap<>();

    public void configure(Map<String, String> properties) {
        this.properties.putAll(properties);
    }
}
