// Stand-in for the maker's ECG data model library: a text block used by a document (table TextBlockRef).
package ch.schiller.ecg.pdms.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

@Entity
public class TextBlockRef extends UniqueEntity {

    @ManyToOne
    @JoinColumn(name = "FK_Document")
    @XmlTransient
    private TextBlockDocument document;
}
