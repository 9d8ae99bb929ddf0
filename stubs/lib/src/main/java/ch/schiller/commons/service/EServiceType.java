// Stand-in for the maker's commons library: where a service keeps its data.
package ch.schiller.commons.service;

public enum EServiceType {
    Local, Remote
}
