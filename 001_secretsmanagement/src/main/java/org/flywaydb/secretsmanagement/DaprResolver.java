/*
 * Resolves one property value from Dapr as the property resolver named "dapr". resolve takes the
 * url from this resolver's configuration record and passes it through the context. It then fetches
 * the key as a secret over HTTP and returns the matching JSON field. The request helpers repeat
 * those of DaprConfigurationProvider, and isLicensed accepts only the enterprise tier.
 */
package org.flywaydb.secretsmanagement;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.CoreErrorCode;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.extensibility.LicenseGuard;
import org.flywaydb.core.extensibility.Tier;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolver;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.util.JsonUtils;

public class DaprResolver implements PropertyResolver {
    @Override
    public boolean isLicensed(Configuration configuration) {
        return LicenseGuard.isLicensed(configuration, List.of(Tier.ENTERPRISE));
    }

    @Override
    public String getName() {
        return "dapr";
    }

    @Override
    public String resolve(String key, PropertyResolverContext context, ProgressLogger progress) {
        // The cast assumes the context stores a DaprResolverConfigurationExtension under "dapr",
        // the class that getConfigClass reports.
        DaprResolverConfigurationExtension config = (DaprResolverConfigurationExtension) context.getResolverConfiguration(getName());
        // The configured url goes through the context before use, and "url" is the label passed
        // along with it.
        var url = context.resolveValueOrThrow(config.url(), progress, "url");
        String urlWithoutSlash = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;

        try {
            // Key 'db' requests url/db and reads field 'db', while key 'vault/db' requests
            // url/vault/db and also reads field 'db'.
            if (!key.contains("/")) {
                return readSecret(urlWithoutSlash, key);
            } else {
                return readSecretWithPath(urlWithoutSlash, key);
            }
        } catch (Exception e) {
            // Every failure, including the FlywayException for a missing field, is rewrapped with
            // the key and the ENVIRONMENT_RESOLVE code, and the original is kept as the cause.
            throw new FlywayException("Could not resolve key: " + key, e, CoreErrorCode.ENVIRONMENT_RESOLVE);
        }
    }

    @Override
    public Class getConfigClass() {
        return DaprResolverConfigurationExtension.class;
    }

    private static String readSecretWithPath(final String url, String secret) throws Exception {
        if (!secret.startsWith("/")) {
            secret = "/" + secret;
        }
        // The split is at the last '/', so 'a/b/c' uses path '/a/b' and name 'c'.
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
        final JsonNode secretResponse = JsonUtils.getJsonMapper().readTree(getSecretFromDapr(conn));

        // The JSON response must carry a field named exactly as the secret, and that field's text
        // is the resolved value.
        if (!secretResponse.has(secret)) {
            throw new FlywayException("'" + secret + "' is not a valid Dapr secret");
        }

        return secretResponse.get(secret).asText();
    }

    /**
     * Reads the body into one string with line breaks removed, and turns a FileNotFoundException
     * into a message naming the URL.
     */
    private static String getSecretFromDapr(final URLConnection conn) throws Exception {
        final StringBuilder rawSecret = new StringBuilder();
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
