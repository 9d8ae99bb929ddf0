// Stand-in for the maker's licence model library: a floating licence handed out by the server.
package ch.schiller.license.model.floating;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FloatingLicense {
}
