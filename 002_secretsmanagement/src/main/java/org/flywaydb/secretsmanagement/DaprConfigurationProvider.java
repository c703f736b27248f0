/*
 * Fetches secrets over HTTP from a Dapr endpoint and turns them into Flyway configuration. The
 * secret names come from the extension, and the edition guard runs only when both the URL and the
 * secrets are set; otherwise an empty map is returned. Each name becomes a request to url/name or
 * url/path/name. The JSON reply must contain a key equal to that name, and its string value
 * becomes configuration text. The joined text is then parsed into a map.
 */
package org.flywaydb.secretsmanagement;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationProvider;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.license.Edition;
import org.flywaydb.extensibility.guard.EditionGuard;

public class DaprConfigurationProvider implements ConfigurationProvider<DaprConfigurationExtension> {

    @Override
    public Map<String, String> getConfiguration(DaprConfigurationExtension configurationExtension) throws Exception {
        String daprUrl = configurationExtension.getDaprUrl();
        String[] daprSecrets = configurationExtension.getDaprSecrets();

        // If only one of the two values is set, the result is an empty map and no edition check is
        // made.
        boolean isConfigured = daprUrl != null && daprSecrets != null;

        if (isConfigured) {
            EditionGuard.guard(Collections.singletonList(Edition.ENTERPRISE), "Dapr");
        }

        if (!isConfigured) {
            return new HashMap<>();
        }

        String daprConfiguration = getConfiguration(daprUrl, daprSecrets);
        Map<String, String> daprConfigurationMap = ConfigUtils.loadConfigurationFromString(daprConfiguration);
        ConfigUtils.dumpConfiguration(daprConfigurationMap);
        return daprConfigurationMap;
    }

    @Override
    public Class<? extends ConfigurationExtension> getConfigurationExtensionClass() {
        return DaprConfigurationExtension.class;
    }

    public static String getConfiguration(String url, String... secrets) throws Exception {
        // Only one trailing slash is removed, so "…/store/" plus "/db" does not produce a double
        // slash.
        String urlWithoutSlash = url.endsWith("/") ? url.substring(0, url.length() - 1)
                                                   : url;

        StringBuilder daprConf = new StringBuilder();
        for (String secret : secrets) {
            if (!secret.contains("/")) {
                // Each value ends with a newline, so secrets from separate requests never run
                // together on one line when the text is parsed.
                daprConf.append(readSecret(urlWithoutSlash, secret)).append("\n");
            } else {
                daprConf.append(readSecretWithPath(urlWithoutSlash, secret)).append("\n");
            }

        }
        return daprConf.toString();
    }

    private static String readSecretWithPath(String url, String secret) throws Exception {
        if (!secret.startsWith("/")) {
            // For example, "kv/db" becomes "/kv/db", giving the path "/kv" and the name "db", and
            // the request goes to url/kv/db.
            secret = "/" + secret;
        }

        String path = secret.substring(0, secret.lastIndexOf("/"));
        String secretName = secret.substring(secret.lastIndexOf("/") + 1);

        return readSecret(url + path, secretName);
    }

    private static String readSecret(String url, String secret) throws Exception {
        url = url + "/" + secret;

        URLConnection conn = new URL(url).openConnection();
        return readSecret(conn, secret);
    }

    private static String readSecret(URLConnection conn, String secret) throws Exception {
        JsonObject secretResponse = new Gson().fromJson(getSecretFromDapr(conn), JsonObject.class);

        // The reply is looked up by the bare name only. For a path secret, that means only the
        // last segment.
        if (!secretResponse.has(secret)) {
            throw new FlywayException("'" + secret + "' is not a valid Dapr secret");
        }

        return secretResponse.get(secret).getAsString();
    }

    private static String getSecretFromDapr(URLConnection conn) throws Exception {
        StringBuilder rawSecret = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators, so lines are joined without separators before
                // the JSON is parsed.
                rawSecret.append(line);
            }
        } catch (FileNotFoundException e) {
            throw new FlywayException("Dapr secret location '" + conn.getURL() + "' could not be found. Ensure the path to your secret is correct.");
        }

        return rawSecret.toString();
    }
}
