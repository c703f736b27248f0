/*
 * Tests how VaultConfigurationExtension takes its url, token and secrets out of a plain map, and
 * which spelling of the keys it reads. Also tests how it maps environment variables to setting
 * keys.
 */
package org.flywaydb.secretsmanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VaultConfigurationExtensionTest {
    /**
     * JUnit's default lifecycle gives each test method a fresh instance, so no values carry over
     * between tests.
     */
    private final VaultConfigurationExtension extension = new VaultConfigurationExtension();

    @Test
    void currentKeysAreTakenOutAndAbsentKeysKeepEarlierValues() {
        Map<String, String> configuration = new HashMap<>(Map.of("flyway.plugins.vault.url", "http://vault",
            "flyway.plugins.vault.token", "token", "flyway.plugins.vault.secrets", "app,db", "flyway.url", "jdbc:h2:mem:x"));
        extension.extractParametersFromConfiguration(configuration);
        assertEquals("http://vault", extension.getVaultUrl());
        assertEquals("token", extension.getVaultToken());
        assertArrayEquals(new String[] {"app", "db"}, extension.getVaultSecrets());
        // All three read keys are removed; app,db splits into two secrets, and flyway.url stays.
        assertEquals(Map.of("flyway.url", "jdbc:h2:mem:x"), configuration);

        // Only the deprecated url key selects the deprecated keys: a lone deprecated token key stays unread.
        configuration = new HashMap<>(Map.of("flyway.vault.token", "other"));
        extension.extractParametersFromConfiguration(configuration);
        // With no url key of either spelling, nothing is read. The url, token and secrets keep
        // their first values, and the map keeps its one key.
        assertEquals("http://vault", extension.getVaultUrl());
        assertEquals("token", extension.getVaultToken());
        assertArrayEquals(new String[] {"app", "db"}, extension.getVaultSecrets());
        assertEquals(Map.of("flyway.vault.token", "other"), configuration);
    }

    @Test
    void deprecatedKeysAreTakenOut() {
        // The deprecated url, token and secrets are given along with a current token.
        Map<String, String> configuration = new HashMap<>(Map.of("flyway.vault.url", "http://vault",
            "flyway.vault.token", "token", "flyway.vault.secrets", "app", "flyway.plugins.vault.token", "ignored"));
        extension.extractParametersFromConfiguration(configuration);
        assertEquals("http://vault", extension.getVaultUrl());
        assertEquals("token", extension.getVaultToken());
        assertArrayEquals(new String[] {"app"}, extension.getVaultSecrets());
        // The deprecated url key selects the deprecated set: all three are read and removed. The
        // current token stays in the map unread, so the token is token, not ignored.
        assertEquals(Map.of("flyway.plugins.vault.token", "ignored"), configuration);
    }

    @Test
    void environmentVariablesMapToTheirKeys() {
        assertEquals("flyway.plugins.vault.url", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_VAULT_URL"));
        assertEquals("flyway.plugins.vault.token", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_VAULT_TOKEN"));
        assertEquals("flyway.plugins.vault.secrets", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_VAULT_SECRETS"));
        assertEquals("flyway.vault.url", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_VAULT_URL"));
        assertEquals("flyway.vault.token", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_VAULT_TOKEN"));
        assertEquals("flyway.vault.secrets", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_VAULT_SECRETS"));
        // Variables outside the vault set give null; the six above differ from their keys only in
        // case and in dots for underscores.
        assertNull(extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_URL"));
    }
}
