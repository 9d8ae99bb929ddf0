// Stand-in for the maker's settings DTO library: a set of settings as key and value pairs.
package ch.schiller.settings.dto.v1;

import java.util.HashMap;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SettingsDTO {

    private HashMap<String, String> properties = new HashMap<>();

    public SettingsDTO() {
    }

    public SettingsDTO(Properties properties) {
        properties.stringPropertyNames().forEach(key -> this.properties.put(key, properties.getProperty(key)));
    }

    public Properties getProperties() {
        Properties result = new Properties();
        result.putAll(properties);
        return result;
    }
}
