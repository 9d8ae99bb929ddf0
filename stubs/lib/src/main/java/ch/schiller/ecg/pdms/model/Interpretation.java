// Stand-in for the maker's ECG data model library: an interpretation of a recording (table Interpretation).
package ch.schiller.ecg.pdms.model;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
public class Interpretation extends UniqueEntity {

    @ManyToOne
    @JoinColumn(name = "FK_Recording")
    @XmlTransient
    private Recording recording;
    @Embedded
    @AttributeOverride(name = "name", column = @Column(name = "describedBy"))
    private ResponsiblePerson describedBy;
    private ZonedDateTime describedDateTime;
    private ZonedDateTime validatedDateTime;
    @Enumerated(EnumType.STRING)
    private EInterpretationCategory category;
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "FK_Document")
    private TextBlockDocument document;

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    public void setDescribedBy(ResponsiblePerson describedBy) {
        this.describedBy = describedBy;
    }

    public ZonedDateTime getDescribedDateTime() {
        return describedDateTime;
    }

    public void setDescribedDateTime(ZonedDateTime describedDateTime) {
        this.describedDateTime = describedDateTime;
    }

    public void setValidatedDateTime(ZonedDateTime validatedDateTime) {
        this.validatedDateTime = validatedDateTime;
    }

    public EInterpretationCategory getCategory() {
        return category;
    }

    public void setCategory(EInterpretationCategory category) {
        this.category = category;
    }

    public TextBlockDocument getDocument() {
        return document;
    }

    public void setDocument(TextBlockDocument document) {
        this.document = document;
    }
}
