/*
 * Tests how DaprConfigurationExtension handles its keys on plain maps, and the provider's fetch
 * against a local HTTP server. The extraction tests check which keys are read and which are
 * removed from the map. They also check that a later call missing a key leaves the earlier value
 * in place.
 */
package org.flywaydb.secretsmanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.junit.jupiter.api.Test;

class DaprTest {
    /**
     * JUnit creates a fresh instance for each test method, so each test starts with an unset
     * extension.
     */
    private final DaprConfigurationExtension extension = new DaprConfigurationExtension();

    @Test
    void currentKeysAreTakenOutAndAbsentKeysKeepEarlierValues() {
        Map<String, String> configuration = new HashMap<>(Map.of("flyway.plugins.dapr.url", "http://dapr",
            "flyway.plugins.dapr.secrets", "app,db", "flyway.url", "jdbc:h2:mem:x"));
        extension.extractParametersFromConfiguration(configuration);
        assertEquals("http://dapr", extension.getDaprUrl());
        assertArrayEquals(new String[] {"app", "db"}, extension.getDaprSecrets());
        // Read keys are removed from the map; keys outside the Dapr set, such as flyway.url, stay.
        assertEquals(Map.of("flyway.url", "jdbc:h2:mem:x"), configuration);

        // Only the deprecated url key selects the deprecated keys: a lone deprecated secrets key stays unread.
        configuration = new HashMap<>(Map.of("flyway.dapr.secrets", "other"));
        extension.extractParametersFromConfiguration(configuration);
        // Values from the first call survive a call whose map lacks those keys.
        assertEquals("http://dapr", extension.getDaprUrl());
        assertArrayEquals(new String[] {"app", "db"}, extension.getDaprSecrets());
        assertEquals(Map.of("flyway.dapr.secrets", "other"), configuration);
    }

    @Test
    void deprecatedKeysAreTakenOut() {
        // With the deprecated url key present, the deprecated keys win: flyway.dapr.secrets is
        // read and removed, while the current secrets key is neither read nor removed.
        Map<String, String> configuration = new HashMap<>(Map.of("flyway.dapr.url", "http://dapr",
            "flyway.dapr.secrets", "app", "flyway.plugins.dapr.secrets", "ignored"));
        extension.extractParametersFromConfiguration(configuration);
        assertEquals("http://dapr", extension.getDaprUrl());
        assertArrayEquals(new String[] {"app"}, extension.getDaprSecrets());
        assertEquals(Map.of("flyway.plugins.dapr.secrets", "ignored"), configuration);
    }

    @Test
    void environmentVariablesMapToTheirKeys() {
        assertEquals("flyway.plugins.dapr.url", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_DAPR_URL"));
        assertEquals("flyway.plugins.dapr.secrets", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_DAPR_SECRETS"));
        assertEquals("flyway.dapr.url", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_DAPR_URL"));
        assertEquals("flyway.dapr.secrets", extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_DAPR_SECRETS"));
        assertNull(extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_URL"));
    }

    @Test
    void providerRefusesWhenConfiguredAndGivesAnEmptyMapOtherwise() throws Exception {
        DaprConfigurationProvider provider = new DaprConfigurationProvider();
        // A url alone, without secrets, yields an empty map rather than an error.
        extension.extractParametersFromConfiguration(new HashMap<>(Map.of("flyway.plugins.dapr.url", "http://dapr")));
        assertEquals(Map.of(), provider.getConfiguration(extension, new ClassicConfiguration()));

        // Once secrets are set as well, the call throws a FlywayException whose message mentions
        // Dapr.
        extension.setDaprSecrets("app");
        assertTrue(assertThrows(FlywayException.class, () -> provider.getConfiguration(extension, new ClassicConfiguration())).getMessage().contains("Dapr"));
    }

    @Test
    void secretsAreFetchedAsConfigurationTextThroughGson() throws Exception {
        // The reply for other is keyed app rather than other, so the fetch refuses it; unlisted
        // paths answer 404.
        Map<String, String> replies = Map.of(
            "/v1.0/secrets/store/app", "{\"app\": \"flyway.user=app_user\\nflyway.schemas=app\"}",
            "/v1.0/secrets/store/team/db", "{\"db\": \"flyway.password=pw\"}",
            "/v1.0/secrets/store/other", "{\"app\": \"flyway.user=app_user\"}");
        HttpServer dapr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dapr.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // Length -1 tells the JDK server there is no body, which suits the empty 404 reply; 0
            // would mean a chunked body.
            exchange.sendResponseHeaders(replies.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        dapr.start();
        try {
            // The url ends with a slash and team/db has no leading slash, so the join must add no
            // extra slash.
            String url = "http://127.0.0.1:" + dapr.getAddress().getPort() + "/v1.0/secrets/store/";
            // Each secret's text is followed by a newline: app's two lines, a newline, team/db's
            // line, a newline.
            assertEquals("flyway.user=app_user\nflyway.schemas=app\nflyway.password=pw\n",
                DaprConfigurationProvider.getConfiguration(url, "app", "team/db"));

            assertTrue(assertThrows(FlywayException.class, () -> DaprConfigurationProvider.getConfiguration(url, "other"))
                .getMessage().contains("'other' is not a valid Dapr secret"));
            // missing is not served, so the 404 surfaces as a FlywayException.
            assertTrue(assertThrows(FlywayException.class, () -> DaprConfigurationProvider.getConfiguration(url, "missing"))
                .getMessage().contains("could not be found"));
        } finally {
            dapr.stop(0);
        }
    }
}
