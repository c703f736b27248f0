/*
 * Tests the Dapr plug-in against a local HTTP server on a free port that answers three secret
 * paths and records each path asked, in order. Extensions are bound from settings through
 * ExampleHost.bind. The tests then check the bound model, the provider, the static text fetch and
 * the resolver, using the recorded paths to show which requests a call made, or that it made none.
 */
package org.flywaydb.secretsmanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import host.ExampleHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DaprTest {
    /**
     * Each reply is a JSON object keyed by the path's last segment, except other, which is keyed
     * app; the fetch tests expect that secret to be refused.
     */
    private static final Map<String, String> REPLIES = Map.of(
        "/v1.0/secrets/store/app", "{\"app\": \"flyway.user=app_user\\nflyway.schemas=app\"}",
        "/v1.0/secrets/store/team/db", "{\"db\": \"flyway.password=pw\"}",
        "/v1.0/secrets/store/other", "{\"app\": \"flyway.user=app_user\"}");

    private final List<String> asked = new ArrayList<>();
    private HttpServer dapr;
    private String url;

    @BeforeEach
    void startDapr() throws IOException {
        // Port 0 lets the system choose a free port, so the tests need no fixed port.
        dapr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dapr.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            byte[] body = REPLIES.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // Unlisted paths get 404 with length -1, which the JDK server takes as no body; 0
            // would instead mean a chunked body.
            exchange.sendResponseHeaders(REPLIES.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        dapr.start();
        // The url has no trailing slash. Tests add one or pass a key with a leading slash and
        // still expect single slashes: url plus / and app gives /v1.0/secrets/store/app.
        url = "http://127.0.0.1:" + dapr.getAddress().getPort() + "/v1.0/secrets/store";
    }

    @AfterEach
    void stopDapr() {
        dapr.stop(0);
    }

    /**
     * bind copies the settings under flyway. plus the extension's namespace into the extension
     * through Jackson. A value with a comma, such as app,team/db, arrives as a two-item list.
     */
    private static DaprConfigurationExtension bound(Map<String, String> settings) throws IOException {
        DaprConfigurationExtension extension = new DaprConfigurationExtension();
        ExampleHost.bind(extension, settings);
        return extension;
    }

    @Test
    void environmentVariablesLandOnTheBoundDaprModel() throws IOException {
        DaprConfigurationExtension extension = new DaprConfigurationExtension();
        Map<String, String> settings = new HashMap<>();
        settings.put(extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_DAPR_URL"), url);
        settings.put(extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_DAPR_SECRETS"), "app,team/db");
        assertEquals(DaprConfigurationExtension.DAPR_URL, extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_DAPR_URL"));
        assertEquals(DaprConfigurationExtension.DAPR_SECRETS, extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_PLUGINS_DAPR_SECRETS"));
        assertNull(extension.getConfigurationParameterFromEnvironmentVariable("FLYWAY_URL"));

        DaprModel dapr = bound(settings).getDapr();
        assertEquals(url, dapr.getUrl());
        assertArrayEquals(new String[] {"app", "team/db"}, dapr.getSecrets());
    }

    @Test
    void configuredProviderFetchesAndConfiguresTheSecretsBeforeTheLicenceRefusal() throws IOException {
        Map<String, String> configured = new HashMap<>();
        // Records what the provider passes to configure, so the parsed secret lines are visible
        // even though the call throws.
        ClassicConfiguration configuration = new ClassicConfiguration() {
            @Override
            public void configure(Map<String, String> properties) {
                configured.putAll(properties);
            }
        };
        DaprConfigurationExtension extension = bound(Map.of("flyway.dapr.url", url + "/", "flyway.dapr.secrets", "app,team/db"));

        FlywayException refusal = assertThrows(FlywayException.class,
            () -> new DaprConfigurationProvider().getConfiguration(extension, configuration));
        assertTrue(refusal.getMessage().contains("Dapr"));
        assertEquals(List.of("/v1.0/secrets/store/app", "/v1.0/secrets/store/team/db"), asked);
        // The lines of both secrets merge into one map: user and schemas from app, and password
        // from team/db.
        assertEquals(Map.of("flyway.user", "app_user", "flyway.schemas", "app", "flyway.password", "pw"), configured);
    }

    @Test
    void providerWithoutUrlOrSecretsGivesAnEmptyMapAndAsksNothing() throws Exception {
        DaprConfigurationProvider provider = new DaprConfigurationProvider();
        // First a url without secrets, then secrets without a url: each gives an empty map, and
        // the empty asked list shows that no request was sent.
        assertEquals(Map.of(), provider.getConfiguration(bound(Map.of("flyway.dapr.url", url)), new ClassicConfiguration()));
        assertEquals(Map.of(), provider.getConfiguration(bound(Map.of("flyway.dapr.secrets", "app")), new ClassicConfiguration()));
        assertEquals(List.of(), asked);
    }

    @Test
    void secretsAreFetchedAsConfigurationText() throws Exception {
        // A newline follows each secret's text even when it lacks one: app's two lines, a newline,
        // team/db's line, a newline. The leading slash in /team/db must not add an extra slash.
        assertEquals("flyway.user=app_user\nflyway.schemas=app\nflyway.password=pw\n",
            DaprConfigurationProvider.getConfiguration(url, "app", "/team/db"));

        // other answers 200, but its JSON key is app, not other.
        assertTrue(assertThrows(FlywayException.class, () -> DaprConfigurationProvider.getConfiguration(url, "other"))
            .getMessage().contains("'other' is not a valid Dapr secret"));
        assertTrue(assertThrows(FlywayException.class, () -> DaprConfigurationProvider.getConfiguration(url, "missing"))
            .getMessage().contains("could not be found"));
    }

    @Test
    void resolverIsUnlicensedAndResolvesPlainAndPathKeys() {
        DaprResolver resolver = new DaprResolver();
        assertFalse(resolver.isLicensed(new ClassicConfiguration()));

        PropertyResolverContext context = new PropertyResolverContext(Map.of("dapr", new DaprResolverConfigurationExtension(url + "/")));
        assertEquals("flyway.password=pw", resolver.resolve("team/db", context, new ProgressLogger()));
        // The resolver returns the stored text as is, with no newline appended, unlike the
        // provider's fetch.
        assertEquals("flyway.user=app_user\nflyway.schemas=app", resolver.resolve("app", context, new ProgressLogger()));

        FlywayException failure = assertThrows(FlywayException.class, () -> resolver.resolve("missing", context, new ProgressLogger()));
        // The resolver wraps a failed lookup: the outer message names the key and the cause holds
        // the not-found message.
        assertEquals("Could not resolve key: missing", failure.getMessage());
        assertTrue(failure.getCause().getMessage().contains("could not be found"));
    }
}
