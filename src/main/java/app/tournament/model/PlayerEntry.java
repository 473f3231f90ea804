package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TournamentDataType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="TournamentDataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Type" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="Value" type="{}TypeType" default="Swiss" />
 *                 &lt;attribute name="ID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="ID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Place" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Federation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Arbiter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Arbiters" minOccurs="0" nillable="true">
 *           &lt;complexType>
 *             &lt;sequence>
 *               &lt;element name="Arbiter" minOccurs="0" nillable="true">
 *                 &lt;complexType>
 *                   &lt;complexContent>
 *                     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                       &lt;sequence>
 *                         &lt;element name="Role">
 *                           &lt;simpleType>
 *                             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *                               &lt;enumeration value="Chief"/>
 *                               &lt;enumeration value="Deputy"/>
 *                               &lt;enumeration value="Arbiter"/>
 *                             &lt;/restriction>
 *                           &lt;/simpleType>
 *                         &lt;/element>
 *                         &lt;element name="Identity" type="{}IdentityType"/>
 *                       &lt;/sequence>
 *                     &lt;/restriction>
 *                   &lt;/complexContent>
 *                 &lt;/complexType>
 *               &lt;/element>
 *             &lt;/sequence>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="StartingDate" type="{}DateType" minOccurs="0"/>
 *         &lt;element name="EndingDate" type="{}DateType" minOccurs="0"/>
 *         &lt;element name="Organizer" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="MoveRate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{}Ranking" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Appeal" minOccurs="0" nillable="true">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Opponent" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="Norm" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0" nillable="true"/>
 *         &lt;element name="Supplement" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "TournamentDataType", propOrder = {
        "type",
        "id",
        "name",
        "place",
        "federation",
        "arbiter",
        "arbiters",
        "startingDate",
        "endingDate",
        "organizer",
        "moveRate"
})
public class PlayerEntry {

    // Every element of this type is optional, so each reference field is null when its element is
    // absent. This field holds the Type element with its Value and ID attributes.
    @XmlElement( name = "Type")
    protected EventInfo type;
    @XmlElement( name = "ID")
    protected String id;
    @XmlElement( name = "Name")
    protected String name;
    @XmlElement( name = "Place")
    protected String place;
    @XmlElement( name = "Federation")
    protected String federation;
    // The single Arbiter text element, stored apart from the structured arbiters list. Nothing
    // here keeps the two in step.
    @XmlElement( name = "Arbiter")
    protected String arbiter;
    // Each entry pairs a role with an identity.
    @XmlElement( name = "Arbiters")
    protected List<EntryMember> arbiters;
    // Start and end dates are independent, and nothing here checks their order.
    @XmlElement( name = "StartingDate")
    protected DateValue startingDate;
    @XmlElement( name = "EndingDate")
    protected DateValue endingDate;
    @XmlElement( name = "Organizer")
    protected String organizer;
    @XmlElement( name = "MoveRate")
    protected String moveRate;

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     * {@link EventInfo }
     */
    public EventInfo getType() {
        // Returns the stored reference, so changes made through it alter this entry.
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     *              {@link EventInfo }
     */
    public void setType(EventInfo value) {
        this.type = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the place property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPlace() {
        return place;
    }

    /**
     * Sets the value of the place property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPlace(String value) {
        this.place = value;
    }

    /**
     * Gets the value of the federation property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFederation() {
        return federation;
    }

    /**
     * Sets the value of the federation property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFederation(String value) {
        this.federation = value;
    }

    /**
     * Gets the value of the arbiter property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getArbiter() {
        return arbiter;
    }

    /**
     * Sets the value of the arbiter property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setArbiter(String value) {
        this.arbiter = value;
    }

    /**
     * Gets the value of the arbiters property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arbiters property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArbiters().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EntryMember }
     *
     * @return list of arbiters
     */
    public List<EntryMember> getArbiters() {
        // Never returns null. The list is created on first access and stored, so later additions
        // persist.
        if (arbiters == null) {
            arbiters = new ArrayList<PlayerEntry.EntryMember>();
        }
        return this.arbiters;
    }

    /**
     * Gets the value of the startingDate property.
     *
     * @return possible object is
     * {@link DateValue }
     */
    public DateValue getStartingDate() {
        return startingDate;
    }

    /**
     * Sets the value of the startingDate property.
     *
     * @param value allowed object is
     *              {@link DateValue }
     */
    public void setStartingDate(DateValue value) {
        this.startingDate = value;
    }

    /**
     * Gets the value of the endingDate property.
     *
     * @return possible object is
     * {@link DateValue }
     */
    public DateValue getEndingDate() {
        return endingDate;
    }

    /**
     * Sets the value of the endingDate property.
     *
     * @param value allowed object is
     *              {@link DateValue }
     */
    public void setEndingDate(DateValue value) {
        this.endingDate = value;
    }

    /**
     * Sets the value of the organizer property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOrganizer(String value) {
        this.organizer = value;
    }

    /**
     * Gets the value of the moveRate property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMoveRate() {
        // Free text; no format is checked here.
        return moveRate;
    }

    /**
     * Sets the value of the moveRate property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMoveRate(String value) {
        this.moveRate = value;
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
     *         &lt;element name="Role">
     *           &lt;simpleType>
     *             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
     *               &lt;enumeration value="Chief"/>
     *               &lt;enumeration value="Deputy"/>
     *               &lt;enumeration value="Arbiter"/>
     *             &lt;/restriction>
     *           &lt;/simpleType>
     *         &lt;/element>
     *         &lt;element name="Identity" type="{}IdentityType"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType( XmlAccessType.FIELD)
    @XmlType( name = "", propOrder = {
            "role",
            "identity"
    })
    public static class EntryMember {

        // Both elements are required in the schema, but the fields stay null until set or read
        // from XML. Role binds only Chief, Deputy and Arbiter.
        @XmlElement( name = "Role", required = true)
        protected Role role;
        // Identity details such as the simple and complex names.
        @XmlElement( name = "Identity", required = true)
        protected PlayerName identity;

        /**
         * Gets the value of the role property.
         *
         * @return possible object is
         * {@link Role }
         */
        public Role getRole() {
            return role;
        }

        /**
         * Sets the value of the role property.
         *
         * @param value allowed object is
         *              {@link Role }
         */
        public void setRole(Role value) {
            this.role = value;
        }

        /**
         * Gets the value of the identity property.
         *
         * @return possible object is
         * {@link PlayerName }
         */
        public PlayerName getIdentity() {
            return identity;
        }

        /**
         * Sets the value of the identity property.
         *
         * @param value allowed object is
         *              {@link PlayerName }
         */
        public void setIdentity(PlayerName value) {
            this.identity = value;
        }
    }
}
