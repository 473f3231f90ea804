package app.tournament.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * <p>Java class for RoleType.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="RoleType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Chief"/>
 *     &lt;enumeration value="Deputy"/>
 *     &lt;enumeration value="Arbiter"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlEnum
public enum Role {

    /**
     * Labels bind case-sensitively: "Chief" maps to CHIEF, but "chief" does not.
     */
    @XmlEnumValue( "Chief")
    CHIEF( "Chief"),
    @XmlEnumValue( "Deputy")
    DEPUTY( "Deputy"),
    @XmlEnumValue( "Arbiter")
    ARBITER( "Arbiter");

    private final String label;

    Role( String v) {
        label = v;
    }

}
