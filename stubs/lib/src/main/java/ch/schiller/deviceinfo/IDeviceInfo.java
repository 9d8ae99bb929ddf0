// Stand-in for the maker's device info library: facts about the running application.
package ch.schiller.deviceinfo;

public interface IDeviceInfo {

    String getApplicationId();
}
