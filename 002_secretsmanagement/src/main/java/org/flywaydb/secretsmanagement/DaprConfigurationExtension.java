/*
 * Reads the Dapr plugin settings, a URL and a comma-separated list of secret names, from the
 * Flyway configuration map into this object's fields, then removes those keys from the map. It
 * also translates four environment variable names into those keys. Each call reads only one key
 * pair, old-style or new-style. When a key is absent, the field keeps whatever an earlier call or
 * a setter stored. The provider later reads these fields.
 */
package org.flywaydb.secretsmanagement;

import java.util.Map;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class DaprConfigurationExtension implements ConfigurationExtension {
    private static final Log LOG = LogFactory.getLog(DaprConfigurationExtension.class);

    private static final String DAPR_URL = "flyway.plugins.dapr.url";
    private static final String DAPR_SECRETS = "flyway.plugins.dapr.secrets";
    private static final String DAPR_URL_DEPRECATED = "flyway.dapr.url";
    private static final String DAPR_SECRETS_DEPRECATED = "flyway.dapr.secrets";

    /**
     * Both fields stay null until set, and the provider treats the plugin as configured only when
     * both are non-null.
     */
    private String daprUrl;
    private String[] daprSecrets;

    /**
     * The branch depends only on the old URL key. A map holding just the old secrets key takes the
     * new-style branch, so that key is neither read nor removed.
     */
    @Override
    public void extractParametersFromConfiguration(Map<String, String> configuration) {
        // Support deprecated Dapr configs
        if (configuration.containsKey(DAPR_URL_DEPRECATED)) {
            LOG.warn("The 'flyway.dapr' parameters have been deprecated, and will be replaced with 'flyway.plugins.dapr'. Update your configuration to use the new names, see: https://docs.example/dapr-config");
            extractDeprecatedConfiguration(configuration);
        } else {
            extractConfiguration(configuration);
        }
    }

    private void extractConfiguration(Map<String, String> configuration) {
        // Passing the current daprUrl as the default keeps an earlier value when the key is
        // missing.
        daprUrl = configuration.getOrDefault(DAPR_URL, daprUrl);

        String daprSecretsString = configuration.getOrDefault(DAPR_SECRETS, null);
        if (daprSecretsString != null) {
            // For example, "db,app" becomes ["db","app"]. Entries are not trimmed, so "db, app"
            // yields " app", and an empty string yields one empty name.
            daprSecrets = daprSecretsString.split(",");
        }

        // clear dapr configuration
        configuration.remove(DAPR_URL);
        // Removing the keys changes the caller's map, so they no longer appear in it as ordinary
        // settings.
        configuration.remove(DAPR_SECRETS);
    }

    private void extractDeprecatedConfiguration(Map<String, String> configuration) {
        daprUrl = configuration.getOrDefault(DAPR_URL_DEPRECATED, daprUrl);

        String daprSecretsString = configuration.getOrDefault(DAPR_SECRETS_DEPRECATED, null);
        if (daprSecretsString != null) {
            daprSecrets = daprSecretsString.split(",");
        }

        // clear dapr configuration
        configuration.remove(DAPR_URL_DEPRECATED);
        configuration.remove(DAPR_SECRETS_DEPRECATED);
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        switch (environmentVariable) {
            case "FLYWAY_PLUGINS_DAPR_URL":
                return DAPR_URL;
            case "FLYWAY_PLUGINS_DAPR_SECRETS":
                return DAPR_SECRETS;
            case "FLYWAY_DAPR_URL":
                return DAPR_URL_DEPRECATED;
            case "FLYWAY_DAPR_SECRETS":
                return DAPR_SECRETS_DEPRECATED;
            default:
                // Null means the variable is not one of these four.
                return null;
        }
    }

    public void setDaprSecrets(String... daprSecrets) {
        this.daprSecrets = daprSecrets;
    }

    public String getDaprUrl() {
        return daprUrl;
    }

    public String[] getDaprSecrets() {
        return daprSecrets;
    }

    public void setDaprUrl(String daprUrl) {
        this.daprUrl = daprUrl;
    }
}
