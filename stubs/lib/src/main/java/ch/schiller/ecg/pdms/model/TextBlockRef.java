// Stand-in for the maker's ECG data model library: a text block used by a document (table TextBlockRef).
package ch.schiller.ecg.pdms.model;

import javax.persistence.Entity;

@Entity
public class TextBlockRef extends UniqueEntity {
}
