// Stand-in for the maker's server client library: the media type data travels in.
package ch.schiller.semaserver.util;

import javax.ws.rs.core.MediaType;

public enum EDataMediaType {
    XML(MediaType.APPLICATION_XML_TYPE);

    private final MediaType value;

    EDataMediaType(MediaType value) {
        this.value = value;
    }

    public MediaType getValue() {
        return value;
    }
}
