package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TournamentInfoType complex type.</p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TournamentInfoType", propOrder = {
    "type",
    "pairingSystem",
    "extraInfo"
})
public class EventInfo {
    // Type and PairingSystem are marked required but are plain strings. No set of accepted values
    // is checked, so any text read from a document is kept as is.
    @XmlElement(name = "Type", required = true)
    protected String type;
    @XmlElement(name = "PairingSystem", required = true)
    protected String pairingSystem;
    // ExtraInfo is optional, so getExtraInfo returns null when the element is absent.
    @XmlElement(name = "ExtraInfo")
    protected String extraInfo;

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the pairingSystem property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPairingSystem() {
        return pairingSystem;
    }

    /**
     * Sets the value of the pairingSystem property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPairingSystem(String value) {
        this.pairingSystem = value;
    }

    /**
     * Gets the value of the extraInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExtraInfo() {
        return extraInfo;
    }
}
