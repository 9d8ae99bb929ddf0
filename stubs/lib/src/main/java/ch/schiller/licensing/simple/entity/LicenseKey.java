// Stand-in for the maker's licensing library: the license key an activation returns.
package ch.schiller.licensing.simple.entity;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LicenseKey {
}
