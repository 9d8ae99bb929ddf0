// Stand-in for the maker's ECG data model library: one row of a patient list, holding the selected
// patient fields only.
package ch.schiller.ecg.pdms.model;

import java.time.LocalDate;

public class SimplePatient {

    private String id;
    private String patientId;
    private String firstName;
    private String lastName;
    private LocalDate birthdate;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
