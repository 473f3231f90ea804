package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConfigurationTypeBase complex type.</p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationTypeBase", propOrder = {
    "initialRankings",
    "tieBreakers",
    "pairingIDs"
})
public class Configuration {
    // Elements are written in propOrder sequence: InitialRankings, TieBreakers, PairingIDs.
    // Reordering propOrder changes the layout of the written document.
    @XmlElement(name = "InitialRankings", required = true)
    protected EloList initialRankings;
    @XmlElement(name = "TieBreakers", required = true)
    protected TiebreakRules tieBreakers;
    // This is a nullable Boolean, so an absent element (null) stays distinct from an explicit
    // false. Unboxing it without a null check throws NullPointerException when the element is
    // absent.
    @XmlElement(name = "PairingIDs")
    protected Boolean pairingIDs;

    /**
     * Gets the value of the initialRankings property.
     * 
     * @return
     *     possible object is
     *     {@link EloList }
     *     
     */
    public EloList getInitialRankings() {
        return initialRankings;
    }

    /**
     * Sets the value of the initialRankings property.
     * 
     * @param value
     *     allowed object is
     *     {@link EloList }
     *     
     */
    public void setInitialRankings(EloList value) {
        this.initialRankings = value;
    }

    /**
     * Gets the value of the tieBreakers property.
     * 
     * @return
     *     possible object is
     *     {@link TiebreakRules }
     *     
     */
    public TiebreakRules getTieBreakers() {
        return tieBreakers;
    }

    /**
     * Sets the value of the tieBreakers property.
     * 
     * @param value
     *     allowed object is
     *     {@link TiebreakRules }
     *     
     */
    public void setTieBreakers(TiebreakRules value) {
        this.tieBreakers = value;
    }

    /**
     * Gets the value of the pairingIDs property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean getPairingIDs() {
        return pairingIDs;
    }

    /**
     * Sets the value of the pairingIDs property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setPairingIDs(Boolean value) {
        this.pairingIDs = value;
    }

}
