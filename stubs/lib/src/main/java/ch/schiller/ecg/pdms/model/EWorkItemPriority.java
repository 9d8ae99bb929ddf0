// Stand-in for the maker's ECG data model library: priority of a work item.
package ch.schiller.ecg.pdms.model;

public enum EWorkItemPriority {
    Low, Normal, High
}
