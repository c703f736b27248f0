/*
 * Moves the gcsm project and secret list out of a configuration map into two fields, removing the
 * keys it reads. Only one key set is read per call: the older one if its project key is present,
 * otherwise the current one. A key that is absent leaves the field as it was, so values set
 * earlier through the setters survive. Environment variable names map to the same keys.
 */
package org.flywaydb.secretsmanagement;

import java.util.Map;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class GcsmConfigurationExtension implements ConfigurationExtension {
    private static final Log LOG = LogFactory.getLog(GcsmConfigurationExtension.class);

    private static final String GCSM_PROJECT = "flyway.plugins.gcsm.project";
    private static final String GCSM_SECRETS = "flyway.plugins.gcsm.secrets";

    private static final String GCSM_PROJECT_DEPRECATED = "flyway.gcsm.project";
    private static final String GCSM_SECRETS_DEPRECATED = "flyway.gcsm.secrets";

    private String gcsmProject;
    private String[] gcsmSecrets;

    public void extractParametersFromConfiguration(Map<String, String> configuration) {
        // Only the older project key picks the branch, so a map holding just the older secrets key
        // goes down the current path and that key is left in the map.
        if (configuration.containsKey(GCSM_PROJECT_DEPRECATED)) {
            LOG.warn("The 'flyway.gcsm' parameters have been deprecated, and will be replaced with 'flyway.plugins.gcsm'. Update your configuration to use the new names, see: https://link.example/gcsm-deprecation");
            extractDeprecatedConfiguration(configuration);
        } else {
            extractConfiguration(configuration);
        }
    }

    private void extractConfiguration(Map<String, String> configuration) {
        // Passing the current value as the default keeps a previously set project when the key is
        // missing.
        gcsmProject = configuration.getOrDefault(GCSM_PROJECT, gcsmProject);
        String gcsmSecretsString = configuration.getOrDefault(GCSM_SECRETS, null);
        if (gcsmSecretsString != null) {
            // Splits on bare commas without trimming, so "a, b" yields "a" and " b".
            gcsmSecrets = gcsmSecretsString.split(",");
        }
        // The map must be mutable, because the keys are removed here after being read.
        configuration.remove(GCSM_PROJECT);
        configuration.remove(GCSM_SECRETS);
    }

    private void extractDeprecatedConfiguration(Map<String, String> configuration) {
        gcsmProject = configuration.getOrDefault(GCSM_PROJECT_DEPRECATED, gcsmProject);
        String gcsmSecretsString = configuration.getOrDefault(GCSM_SECRETS_DEPRECATED, null);
        if (gcsmSecretsString != null) {
            gcsmSecrets = gcsmSecretsString.split(",");
        }
        configuration.remove(GCSM_PROJECT_DEPRECATED);
        configuration.remove(GCSM_SECRETS_DEPRECATED);
    }

    /**
     * Returns the configuration key for one of the four recognised variable names, or null for any
     * other name.
     */
    public String getConfigurationParameterFromEnvironmentVariable(String environmentVariable) {
        switch (environmentVariable) {
            case "FLYWAY_PLUGINS_GCSM_PROJECT":
                return GCSM_PROJECT;
            case "FLYWAY_PLUGINS_GCSM_SECRETS":
                return GCSM_SECRETS;
            case "FLYWAY_GCSM_PROJECT":
                return GCSM_PROJECT_DEPRECATED;
            case "FLYWAY_GCSM_SECRETS":
                return GCSM_SECRETS_DEPRECATED;
            default:
                return null;
        }
    }

    /**
     * Sets gcsm secrets.
     *
     * @param gcsmSecrets The gcsm secrets.
     */
    public void setGcsmSecrets(String... gcsmSecrets) {
        this.gcsmSecrets = gcsmSecrets;
    }

    /**
     * Gets the gcsm project.
     *
     * @return The gcsm project.
     */
    public String getGcsmProject() {
        return gcsmProject;
    }

    /**
     * Returns the stored array itself, so callers changing it change this object's state.
     */
    public String[] getGcsmSecrets() {
        return gcsmSecrets;
    }

    /**
     * Sets gcsm project.
     *
     * @param gcsmProject gcsm project.
     */
    public void setGcsmProject(String gcsmProject) {
        this.gcsmProject = gcsmProject;
    }
}
