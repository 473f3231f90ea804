package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RoundsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="RoundsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="WhiteToOddsAtStart" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="ProhibitPairings" type="{}ProhibitType" minOccurs="0"/>
 *         &lt;element name="Round" type="{}RoundType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "RoundsType", propOrder = {
        "whiteToOddsAtStart",
        "prohibitPairings",
        "rounds"
})
public class ColourRecord {

    // A Boolean rather than a boolean, so null means the element was absent, which is distinct
    // from false.
    @XmlElement( name = "WhiteToOddsAtStart")
    protected Boolean whiteToOddsAtStart;
    // Holds the prohibited pairings; null when the element is absent.
    @XmlElement( name = "ProhibitPairings")
    protected Constraints prohibitPairings;
    // Required in the schema but may be empty. TournamentQueries treats a missing round as "not
    // found", not as an error.
    @XmlElement( name = "Round", required = true)
    protected List<Round> rounds;

    /**
     * Gets the value of the whiteToOddsAtStart property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean getWhiteToOddsAtStart() {
        return whiteToOddsAtStart;
    }

    /**
     * Sets the value of the whiteToOddsAtStart property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setWhiteToOddsAtStart(Boolean value) {
        this.whiteToOddsAtStart = value;
    }

    /**
     * Gets the value of the prohibitPairings property.
     *
     * @return possible object is
     * {@link Constraints }
     */
    public Constraints getProhibitPairings() {
        return prohibitPairings;
    }

    /**
     * Sets the value of the prohibitPairings property.
     *
     * @param value allowed object is
     *              {@link Constraints }
     */
    public void setProhibitPairings(Constraints value) {
        this.prohibitPairings = value;
    }

    /**
     * Gets the value of the round property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the round property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRounds().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Round }
     *
     * @return List of rounds
     */
    public List<Round> getRounds() {
        // Never returns null, which lets TournamentQueries iterate and append without a check. The
        // created list is stored, so appended rounds persist.
        if (rounds == null) {
            rounds = new ArrayList<Round>();
        }
        return this.rounds;
    }
}
