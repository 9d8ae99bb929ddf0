// Stand-in for the maker's device management model library: whether a device may work with the server.
package ch.schiller.devicemanagement.model;

public enum EDeviceMode {
    Enabled, Disabled
}
