/**
 * Query criteria; they travel as JAXB XML, Class values by name.
 */
@XmlJavaTypeAdapter(value = Field.ClassAdapter.class, type = Class.class)
package ch.schiller.persistence.spi.criteria;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
