// Stand-in for the maker's ECG data model library: the text of an interpretation (table TextBlockDocument).
package ch.schiller.ecg.pdms.model;

import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@XmlRootElement
public class TextBlockDocument extends UniqueEntity {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
