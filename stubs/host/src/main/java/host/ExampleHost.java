// Plays the host's part for the README's examples, and is not the host: it loads the plug-ins found
// on its class path and runs them on a properties file, as the host would.
package host;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flywaydb.core.ProgressLogger;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.extensibility.ConfigurationExtension;
import org.flywaydb.core.extensibility.ConfigurationProvider;
import org.flywaydb.core.internal.configuration.ConfigUtils;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolver;
import org.flywaydb.core.internal.configuration.resolvers.PropertyResolverContext;
import org.flywaydb.core.internal.util.JsonUtils;

public class ExampleHost {
    private static final Pattern RESOLVED_VALUE = Pattern.compile("\\$\\{(\\w+)\\.(.+)}");

    /** @param args the properties file to run on */
    public static void main(String[] args) throws Exception {
        try {
            run(args[0]);
        } catch (FlywayException e) {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void run(String file) throws Exception {
        Map<String, String> settings = ConfigUtils.loadConfigurationFromString(Files.readString(Path.of(file)));
        ObjectMapper mapper = JsonUtils.getJsonMapper();

        List<ConfigurationExtension> extensions = new ArrayList<>();
        for (ConfigurationExtension extension : ServiceLoader.load(ConfigurationExtension.class)) {
            extensions.add(extension);
            System.getenv().forEach((variable, value) -> {
                String key = extension.getConfigurationParameterFromEnvironmentVariable(variable);
                if (key != null) {
                    settings.put(key, value);
                }
            });
        }
        for (ConfigurationExtension extension : extensions) {
            extension.extractParametersFromConfiguration(settings);
            bind(extension, settings);
            System.out.println(extension.getClass().getSimpleName() + " " + mapper.writeValueAsString(extension));
        }

        ClassicConfiguration configuration = new ClassicConfiguration();
        configuration.configure(settings);
        for (ConfigurationProvider provider : ServiceLoader.load(ConfigurationProvider.class)) {
            for (ConfigurationExtension extension : extensions) {
                if (extension.getClass() == provider.getConfigurationExtensionClass()) {
                    settings.putAll(provider.getConfiguration(extension, configuration));
                }
            }
        }

        Map<String, PropertyResolver> resolvers = new HashMap<>();
        ServiceLoader.load(PropertyResolver.class).forEach(resolver -> resolvers.put(resolver.getName(), resolver));
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            Matcher matcher = RESOLVED_VALUE.matcher(setting.getValue());
            if (!matcher.matches()) {
                continue;
            }
            String name = matcher.group(1);
            PropertyResolver resolver = resolvers.get(name);
            if (resolver == null || !resolver.isLicensed(configuration)) {
                throw new FlywayException("No licensed resolver '" + name + "' for " + setting.getKey());
            }
            Object resolverSettings = mapper.convertValue(tree(settings, "resolvers." + name + "."), resolver.getConfigClass());
            setting.setValue(resolver.resolve(matcher.group(2),
                new PropertyResolverContext(Map.of(name, resolverSettings)), new ProgressLogger()));
        }

        new TreeMap<>(settings).forEach((key, value) -> System.out.println(key + "=" + value));
    }

    /**
     * Binds the settings under "flyway." and the extension's namespace into the extension; a null
     * namespace binds nothing.
     */
    public static void bind(ConfigurationExtension extension, Map<String, String> settings) throws IOException {
        String namespace = extension.getNamespace();
        if (namespace != null) {
            JsonUtils.getJsonMapper().updateValue(extension, tree(settings, "flyway." + namespace + (namespace.isEmpty() ? "" : ".")));
        }
    }

    /**
     * The settings whose keys start with prefix, as nested maps: the rest of each key, split at its
     * dots, is the path. A value holding commas becomes a list.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> tree(Map<String, String> settings, String prefix) {
        Map<String, Object> tree = new HashMap<>();
        settings.forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                String[] path = key.substring(prefix.length()).split("\\.");
                Map<String, Object> node = tree;
                for (int i = 0; i < path.length - 1; i++) {
                    node = (Map<String, Object>) node.computeIfAbsent(path[i], name -> new HashMap<String, Object>());
                }
                node.put(path[path.length - 1], value.contains(",") ? List.of(value.split(",")) : value);
            }
        });
        return tree;
    }
}
