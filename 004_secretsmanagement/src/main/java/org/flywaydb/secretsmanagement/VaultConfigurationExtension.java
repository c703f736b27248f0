/*
 * Collects Vault connection settings (URL, token and a comma-separated list of secrets) from a
 * Flyway configuration map into fields, which callers can then read or override through the
 * getters and setters. Each key it reads is removed from the map afterwards. Either the current
 * `flyway.plugins.vault` key set or the deprecated `flyway.vault` set is read, never both. It also
 * maps environment variable names to these configuration keys.
 */
package org.flywaydb.secretsmanagement;

import java.util.Map;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class VaultConfigurationExtension implements ConfigurationExtension {
    private static final Log LOG = LogFactory.getLog(VaultConfigurationExtension.class);

    private static final String VAULT_URL = "flyway.plugins.vault.url";
    private static final String VAULT_TOKEN = "flyway.plugins.vault.token";
    private static final String VAULT_SECRETS = "flyway.plugins.vault.secrets";

    private static final String VAULT_URL_DEPRECATED = "flyway.vault.url";
    private static final String VAULT_TOKEN_DEPRECATED = "flyway.vault.token";
    private static final String VAULT_SECRETS_DEPRECATED = "flyway.vault.secrets";

    private String vaultUrl;
    private String vaultToken;
    private String[] vaultSecrets;

    @Override
    public void extractParametersFromConfiguration(Map<String, String> configuration) {
        // Check for deprecated config key, if found, log a warning
        if (configuration.containsKey(VAULT_URL_DEPRECATED)) {
            LOG.warn("The 'flyway.vault' parameters have been deprecated, and will be replaced with 'flyway.plugins.vault'. Update your configuration to use the new names, see: https://link.example/vault-parameters");
            // Only the deprecated URL key picks this branch. A map holding just a deprecated token
            // or secrets key takes the other branch, and those deprecated entries stay in the map
            // unread.
            extractDeprecatedConfiguration(configuration);
        } else {
            extractConfiguration(configuration);
        }
    }

    private void extractConfiguration(Map<String, String> configuration) {
        // Passing the current field as the default keeps a value that was set earlier, for example
        // through a setter, when the key is absent.
        this.vaultUrl = configuration.getOrDefault(VAULT_URL, vaultUrl);
        this.vaultToken = configuration.getOrDefault(VAULT_TOKEN, vaultToken);
        String vaultSecretsString = configuration.getOrDefault(VAULT_SECRETS, null);
        if (vaultSecretsString != null) {
            // The split does not trim: "a, b" gives ["a", " b"], and "a,b," gives ["a", "b"]
            // because String.split drops trailing empty strings.
            this.vaultSecrets = vaultSecretsString.split(",");
        }

        // The map must be mutable. The keys are removed even when they were absent, so no Vault
        // key from this set is left in the map.
        configuration.remove(VAULT_URL);
        configuration.remove(VAULT_TOKEN);
        configuration.remove(VAULT_SECRETS);
    }

    private void extractDeprecatedConfiguration(Map<String, String> configuration) {
        this.vaultUrl = configuration.getOrDefault(VAULT_URL_DEPRECATED, vaultUrl);
        this.vaultToken = configuration.getOrDefault(VAULT_TOKEN_DEPRECATED, vaultToken);
        String vaultSecretsString = configuration.getOrDefault(VAULT_SECRETS_DEPRECATED, null);
        if (vaultSecretsString != null) {
            this.vaultSecrets = vaultSecretsString.split(",");
        }

        configuration.remove(VAULT_URL_DEPRECATED);
        configuration.remove(VAULT_TOKEN_DEPRECATED);
        configuration.remove(VAULT_SECRETS_DEPRECATED);
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(
            String environmentVariable) {
        // Switching on a String throws NullPointerException when the argument is null; any other
        // unknown name falls to the default case and returns null.
        switch (environmentVariable) {
            case "FLYWAY_PLUGINS_VAULT_URL":
                return VAULT_URL;
            case "FLYWAY_PLUGINS_VAULT_TOKEN":
                return VAULT_TOKEN;
            case "FLYWAY_PLUGINS_VAULT_SECRETS":
                return VAULT_SECRETS;
            case "FLYWAY_VAULT_URL":
                return VAULT_URL_DEPRECATED;
            case "FLYWAY_VAULT_TOKEN":
                return VAULT_TOKEN_DEPRECATED;
            case "FLYWAY_VAULT_SECRETS":
                return VAULT_SECRETS_DEPRECATED;
            default:
                return null;
        }
    }

    /**
     * The given array is stored as is, so later changes to it by the caller show through
     * getVaultSecrets.
     */
    public void setVaultSecrets(String... vaultSecrets) {
        this.vaultSecrets = vaultSecrets;
    }

    public String getVaultUrl() {
        return vaultUrl;
    }

    public String getVaultToken() {
        return vaultToken;
    }

    public String[] getVaultSecrets() {
        return vaultSecrets;
    }

    /**
     * @param vaultUrl the Vault URL
     */
    public void setVaultUrl(String vaultUrl) {
        this.vaultUrl = vaultUrl;
    }

    /**
     * @param vaultToken the Vault token
     */
    public void setVaultToken(String vaultToken) {
        this.vaultToken = vaultToken;
    }
}
