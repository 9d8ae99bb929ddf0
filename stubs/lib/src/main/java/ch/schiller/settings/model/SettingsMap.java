// Stand-in for the maker's settings model library: a set of settings whose "version" entry numbers it.
package ch.schiller.settings.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SettingsMap {

    private static final String VERSION_KEY = "version";

    private final Map<String, String> values = new HashMap<>();

    public long getVersion() {
        String version = values.get(VERSION_KEY);
        return version == null ? -1L : Long.parseLong(version);
    }

    public Properties toProperties() {
        Properties properties = new Properties();
        properties.putAll(values);
        return properties;
    }

    public void fillFromProperties(Properties properties) {
        properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key)));
    }
}
