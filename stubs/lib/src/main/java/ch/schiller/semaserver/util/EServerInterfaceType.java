// Stand-in for the maker's server client library: the server's two interfaces, each a base path below the server address.
package ch.schiller.semaserver.util;

public enum EServerInterfaceType {
    Public, Private;

    public String getPath() {
        return name().toLowerCase();
    }
}
