// Stand-in for the maker's ECG data model DTO library: one interpretation.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Interpretation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class InterpretationDTO {

    private Interpretation interpretation;

    public InterpretationDTO() {
    }

    public InterpretationDTO(Interpretation interpretation) {
        this.interpretation = interpretation;
    }

    public Interpretation getInterpretation() {
        return interpretation;
    }
}
