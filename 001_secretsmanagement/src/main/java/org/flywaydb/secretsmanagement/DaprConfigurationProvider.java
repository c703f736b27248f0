/*
 * Fetches secrets from a Dapr HTTP endpoint and turns their text into Flyway configuration. The
 * overriding getConfiguration reads the url and secret names from the extension's model and
 * returns an empty map when either is missing. Otherwise it requests each secret, joins the values
 * one per line, parses that text as configuration, applies it to the ClassicConfiguration and then
 * runs the license checks. Each secret is fetched over its own URL connection, and the JSON body
 * must contain a field named after the secret.
 */
package org.flywaydb.secretsmanagement;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.ConfigurationProvider;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.util.JsonUtils;

public class DaprConfigurationProvider implements ConfigurationProvider<DaprConfigurationExtension> {

    private static final Log LOG = LogFactory.getLog(DaprConfigurationProvider.class);

    @Override
    public Map<String, String> getConfiguration(final DaprConfigurationExtension configurationExtension,
        final ClassicConfiguration flywayConfiguration) throws Exception {

        String daprUrl = null;
        String[] daprSecrets = null;

        if (configurationExtension.getDapr() != null) {
            daprUrl = configurationExtension.getDapr().getUrl();
            daprSecrets = configurationExtension.getDapr().getSecrets();
        }

        // Both url and secrets are required, so with either one null no request is made.
        boolean isConfigured = daprUrl != null && daprSecrets != null;

        if (!isConfigured) {
            return new HashMap<>();
        }

        // Each secret's value is parsed as configuration text, so one secret may hold several
        // settings.
        final String daprConfiguration = getConfiguration(daprUrl, daprSecrets);
        final Map<String, String> daprConfigurationMap = ConfigUtils.loadConfigurationFromString(daprConfiguration);
        // The loaded values are applied before the license checks below run against the same
        // configuration object.
        flywayConfiguration.configure(daprConfigurationMap);

        LicenseGuard.guard(flywayConfiguration, Tier.PREMIUM, "Dapr");

        // Below the enterprise tier this only logs warnings, and the map is still returned.
        if (!LicenseGuard.isLicensed(flywayConfiguration, List.of(Tier.ENTERPRISE))) {
            LOG.warn("Dapr is an Enterprise feature and will no longer function in lower tiers from Flyway 11."
                + " Please upgrade before then.");
            LOG.warn("Visit https://www.vendor.example/products/flyway/enterprise/ for more info.");
        }

        ConfigUtils.dumpConfigurationMap(daprConfigurationMap, "Using configuration:");
        return daprConfigurationMap;
    }

    @Override
    public Class<DaprConfigurationExtension> getConfigurationExtensionClass() {
        return DaprConfigurationExtension.class;
    }

    public static String getConfiguration(final String url, final String... secrets) throws Exception {
        // Strips one trailing slash so the joins below don't double it, e.g. a url ending in
        // '/store/' ends in '/store'.
        final String urlWithoutSlash = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        final StringBuilder daprConf = new StringBuilder();

        for (final String secret : secrets) {
            // A name without '/' is appended directly to the url, while one with '/' is split into
            // a path and a final name.
            if (!secret.contains("/")) {
                daprConf.append(readSecret(urlWithoutSlash, secret)).append("\n");
            } else {
                daprConf.append(readSecretWithPath(urlWithoutSlash, secret)).append("\n");
            }
        }

        return daprConf.toString();
    }

    private static String readSecretWithPath(final String url, String secret) throws Exception {
        if (!secret.startsWith("/")) {
            secret = "/" + secret;
        }
        // The split is at the last '/', e.g. 'vault/db' becomes '/vault/db', with path '/vault'
        // and name 'db', so the request goes to url + '/vault/db' and the JSON field 'db' is read.
        final String path = secret.substring(0, secret.lastIndexOf("/"));
        final String secretName = secret.substring(secret.lastIndexOf("/") + 1);
        return readSecret(url + path, secretName);
    }

    private static String readSecret(String url, final String secret) throws Exception {
        url = url + "/" + secret;

        final URLConnection conn = new URL(url).openConnection();
        return readSecret(conn, secret);
    }

    private static String readSecret(final URLConnection conn, final String secret) throws Exception {
        // The whole body is parsed as JSON, and a missing field named exactly as the secret is an
        // error; otherwise the field's text is returned.
        final JsonNode secretResponse = JsonUtils.getJsonMapper().readTree(getSecretFromDapr(conn));

        if (!secretResponse.has(secret)) {
            throw new FlywayException("'" + secret + "' is not a valid Dapr secret");
        }

        return secretResponse.get(secret).asText();
    }

    private static String getSecretFromDapr(final URLConnection conn) throws Exception {
        final StringBuilder rawSecret = new StringBuilder();
        // Lines are joined with no separator, so line breaks in the body are dropped before JSON
        // parsing.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                rawSecret.append(line);
            }
        } catch (final FileNotFoundException e) {
            throw new FlywayException("Dapr secret location '" + conn.getURL() + "' could not be found. Ensure the path"
                + " to your secret is correct.");
        }

        return rawSecret.toString();
    }
}
