// Stand-in for the maker's device info library: the application id from a system property.
package ch.schiller.deviceinfo;

public class SystemDeviceInfo implements IDeviceInfo {

    /** Defaults to the id that CustomTaskChangeDomainReport writes into migrated settings. */
    @Override
    public String getApplicationId() {
        return System.getProperty("schiller.sema.applicationid", "2.16.756.5.25.4.1.2");
    }
}
