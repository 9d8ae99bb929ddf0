// Stand-in for the maker's ECG library: the set of leads a recording was taken with.
package ch.schiller.ecg;

public enum ELeadConfiguration {
    Leads12, Leads15, Leads16, Frank
}
