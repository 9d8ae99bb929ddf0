// Stand-in for the maker's license model library: a floating license handed out by the server.
package ch.schiller.license.model.floating;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FloatingLicense {
}
