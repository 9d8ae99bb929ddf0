// Stand-in for the maker's settings model library: whom a setting belongs to.
package ch.schiller.settings.model;

public enum ESettingLevel {
    GLOBAL, DEVICE, USER
}
