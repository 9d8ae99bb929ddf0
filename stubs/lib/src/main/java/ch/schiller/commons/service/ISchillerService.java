// Stand-in for the maker's commons library: the base type of every service found through ServiceLookup.
package ch.schiller.commons.service;

public interface ISchillerService {

    EServiceType getServiceType();
}
