// Stand-in for the maker's ECG data model library: an object known by a unique id.
package ch.schiller.ecg.pdms.model;

public interface IUnique {

    String getId();
}
