/*
 * Tests how GcsmConfigurationExtension takes its project and secrets settings out of a plain map,
 * and how it maps environment variables to setting keys.
 */
package org.flywaydb.secretsmanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GcsmConfigurationExtensionTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with an unset
     * extension.
     */
    private final GcsmConfigurationExtension extension = new GcsmConfigurationExtension();

    @Test
    void currentKeysAreTakenOutAndAbsentKeysKeepEarlierValues() {
        Map<String, String> configuration = new HashMap<>(Map.of("flyway.plugins.gcsm.project", "project",
            "flyway.plugins.gcsm.secrets", "app,db", "flyway.url", "jdbc:h2:mem:x"));
        extension.extractParametersFromConfiguration(configuration);
        assertEquals("project", extension.getGcsmProject());
        assertArrayEquals(new String[] {"app", "db"}, extension.getGcsmSecrets());
        // Both read keys are removed, and the comma-separated app,db becomes two secrets;
        // flyway.url is left in the map.
        assertEquals(Map.of("flyway.url", "jdbc:h2:mem:x"), configuration);

        // Only the deprecated project key selects the deprecated keys: a lone deprecated secrets key stays unread.
        configuration = new HashMap<>(Map.of("flyway.gcsm.secrets", "other"));
        extension.extractParametersFromConfiguration(configuration);
        // The second call finds no project key of either spelling, so the earlier values stand and
        // the map is untouched.
        assertEquals("project", extension.getGcsmProject());
        assertArrayEquals(new String[] {"app", "db"}, extension.getGcsmSecrets());
        assertEquals(Map.of("flyway.gcsm.secrets", "other"), configuration);
    }

    @Test
    void deprecatedKeysAreTakenOut() {
        Map<String, String> configuration = new HashMap<>(Map.of("flyway.gcsm.project", "project",
            "flyway.gcsm.secrets", "app", "flyway.plugins.gcsm.secrets", "ignored"));
        // The deprecated project key selects the deprecated set, so the current secrets key is
        // neither read nor removed.
        extension.extractParametersFromConfiguration(configuration);
        assertEquals("project", extension.getGcsmProject());
        assertArrayEquals(new String[] {"app"}, extension.getGcsmSecrets());
        assertEquals(Map.of("flyway.plugins.gcsm.secrets", "ignored"), configuration);
    }

    @Test
    void environmentVariablesMapToTheirKeys() {
        // Each asserted pair follows one rule: lower case, with dots for underscores.
        assertEquals("flyway.plugins.gcsm.project", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_GCSM_PROJECT"));
        assertEquals("flyway.plugins.gcsm.secrets", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_GCSM_SECRETS"));
        assertEquals("flyway.gcsm.project", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_GCSM_PROJECT"));
        assertEquals("flyway.gcsm.secrets", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_GCSM_SECRETS"));
        // A variable outside the gcsm set gives null.
        assertNull(extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_URL"));
    }
}
