// Stand-in for the maker's settings model library: one stored setting (table settingsentity).
package ch.schiller.settings.model;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

@Entity
public class SettingsEntity {

    @Id
    private String id = UUID.randomUUID().toString();
    private String applicationId;
    private String ownerName;
    @Enumerated(EnumType.STRING)
    private ESettingLevel ownerType;
    private String settingKey;
    private String settingValue;

    public SettingsEntity() {
    }

    public SettingsEntity(String applicationId, String ownerName, ESettingLevel ownerType, String settingKey,
                          String settingValue) {
        this.applicationId = applicationId;
        this.ownerName = ownerName;
        this.ownerType = ownerType;
        this.settingKey = settingKey;
        this.settingValue = settingValue;
    }

    public String getSettingKey() {
        return settingKey;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
