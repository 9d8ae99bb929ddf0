// Stand-in for the maker's licensing library: what a license activation request sends.
package ch.schiller.licensing.simple.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivationData {

    private String applicationId;
    private String activationKey;
    private String hostId;

    public ActivationData() {
    }

    public ActivationData(String applicationId, String activationKey, String hostId) {
        this.applicationId = applicationId;
        this.activationKey = activationKey;
        this.hostId = hostId;
    }
}
