/*
 * Configuration extension that holds the Dapr model read by DaprConfigurationProvider, through
 * getDapr, and maps environment variables onto the two flyway.dapr property keys.
 */
package org.flywaydb.secretsmanagement;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.extensibility.ConfigurationExtension;

public class DaprConfigurationExtension implements ConfigurationExtension {
    private static final Log LOG = LogFactory.getLog(DaprConfigurationExtension.class);
    static final String DAPR_URL = "flyway.dapr.url";
    static final String DAPR_SECRETS = "flyway.dapr.secrets";

    private DaprModel dapr;

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String getConfigurationParameterFromEnvironmentVariable(final String environmentVariable) {
        // Both the FLYWAY_PLUGINS_ and the shorter FLYWAY_ spelling map to the same key, and any
        // other variable yields null.
        return switch (environmentVariable) {
            case "FLYWAY_PLUGINS_DAPR_URL", "FLYWAY_DAPR_URL" -> DAPR_URL;
            case "FLYWAY_PLUGINS_DAPR_SECRETS", "FLYWAY_DAPR_SECRETS" -> DAPR_SECRETS;
            default -> null;
        };
    }

    public DaprModel getDapr() {
        return dapr;
    }

    public void setDapr(final DaprModel dapr) {
        this.dapr = dapr;
    }
}
