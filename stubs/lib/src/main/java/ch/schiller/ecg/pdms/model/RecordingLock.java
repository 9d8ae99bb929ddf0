// Stand-in for the maker's ECG data model library: a user's lock on a recording, held on the server only.
package ch.schiller.ecg.pdms.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RecordingLock {

    private String user;
    private String deviceId;

    public RecordingLock() {
    }

    public RecordingLock(String user, String deviceId) {
        this.user = user;
        this.deviceId = deviceId;
    }

    public String getUser() {
        return user;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
