package org.flywaydb.secretsmanagement;

/**
 * The Dapr settings that the host binds into DaprConfigurationExtension: the secret store's url
 * and the names of the secrets to read from it.
 */
public class DaprModel {
    private String url;
    private String[] secrets;

    public String getUrl() {
        return url;
    }

    public String[] getSecrets() {
        return secrets;
    }
}
