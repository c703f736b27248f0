// Stand-in for the host's API, not the host: only the members that the plug-ins call.
package org.flywaydb.core.internal.configuration;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigUtils {
    /** Parses key=value lines. */
    public static Map<String, String> loadConfigurationFromString(String configuration) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(configuration));
        Map<String, String> map = new HashMap<>();
        properties.stringPropertyNames().forEach(key -> map.put(key, properties.getProperty(key)));
        return map;
    }

    public static void dumpConfigurationMap(Map<String, String> configuration, String heading) {
        System.err.println(heading);
        // Prints every value unmasked to standard error, unlike Flyway's ConfigUtils, which logs
        // at debug level and masks the password.
        configuration.forEach((key, value) -> System.err.println(key + " -> " + value));
    }

    public static void dumpConfiguration(Map<String, String> configuration) {
        dumpConfigurationMap(configuration, "Using configuration:");
    }
}
