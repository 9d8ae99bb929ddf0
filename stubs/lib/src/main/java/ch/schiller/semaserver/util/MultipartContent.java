// Stand-in for the maker's server client library: a multipart/form-data body built part by part.
package ch.schiller.semaserver.util;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public final class MultipartContent {

    private final FormDataMultiPart multiPart;

    private MultipartContent(FormDataMultiPart multiPart) {
        this.multiPart = multiPart;
    }

    public static Builder create() {
        return new Builder();
    }

    public FormDataMultiPart getMultiPart() {
        return multiPart;
    }

    public static final class Builder {

        private final FormDataMultiPart multiPart = new FormDataMultiPart();

        public Builder addPart(String name, Object entity, MediaType mediaType) {
            multiPart.bodyPart(new FormDataBodyPart(name, entity, mediaType));
            return this;
        }

        public MultipartContent build() {
            return new MultipartContent(multiPart);
        }
    }
}
