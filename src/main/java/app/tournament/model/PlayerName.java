package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IdentityType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="IdentityType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FemaleSex" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0" nillable="true"/>
 *         &lt;element name="SimpleName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
 *         &lt;element name="ComplexName" minOccurs="0" nillable="true">
 *           &lt;complexType>
 *             &lt;sequence>
 *               &lt;element name="First" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
 *               &lt;element name="Middle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
 *               &lt;element name="Last" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
 *             &lt;/sequence>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "IdentityType", propOrder = {
        "femaleSex",
        "simpleName",
        "complexName"
})
public class PlayerName {

    // A Boolean, so null means absent, which is distinct from false.
    @XmlElement( name = "FemaleSex")
    protected Boolean femaleSex;
    // SimpleName and ComplexName are independent: either, both or neither may be set.
    @XmlElement( name = "SimpleName")
    protected String simpleName;
    // May hold several name records, each in document order.
    @XmlElement( name = "ComplexName")
    protected List<PersonName> complexName;

    /**
     * Gets the value of the femaleSex property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean getFemaleSex() {
        return femaleSex;
    }

    /**
     * Sets the value of the femaleSex property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setFemaleSex(Boolean value) {
        this.femaleSex = value;
    }

    /**
     * Gets the value of the simpleName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSimpleName() {
        return simpleName;
    }

    /**
     * Sets the value of the simpleName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSimpleName(String value) {
        this.simpleName = value;
    }

    /**
     * Gets the value of the complexName property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the complexName property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getComplexName().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PersonName }
     *
     * @return list of names
     */
    public List<PersonName> getComplexName() {
        // Never returns null. The created list is stored, so additions made through it persist.
        if (complexName == null) {
            complexName = new ArrayList<PersonName>();
        }
        return this.complexName;
    }

    /**
     * <p>Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * <p>
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="First" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
     *         &lt;element name="Middle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
     *         &lt;element name="Last" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType( XmlAccessType.FIELD)
    @XmlType( name = "", propOrder = {
            "firstName",
            "middleName",
            "lastName"
    })
    public static class PersonName {

        @XmlElement( name = "First")
        protected String firstName;
        @XmlElement( name = "Middle")
        protected String middleName;
        @XmlElement( name = "Last")
        protected String lastName;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getMiddleName() {
            return middleName;
        }
    }
}
