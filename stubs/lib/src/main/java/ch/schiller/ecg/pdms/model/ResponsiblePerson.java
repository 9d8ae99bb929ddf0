// Stand-in for the maker's ECG data model library: the person who described or rejected a recording.
package ch.schiller.ecg.pdms.model;

import javax.persistence.Embeddable;

@Embeddable
public class ResponsiblePerson {

    private String name;

    public ResponsiblePerson() {
    }

    public ResponsiblePerson(String name) {
        this.name = name;
    }
}
