package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PairingsType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="PairingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Pairing" type="{}PairingType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "PairingsType", propOrder = {
        "pairings"
})
public class PairingList {

    // Pairings in document order. TournamentQueries returns the first entry that matches a board
    // or player, so a later duplicate is never found.
    @XmlElement( name = "Pairing", required = true)
    protected List<PairingEntry> pairings;

    /**
     * Gets the value of the pairing property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pairing property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPairings().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PairingEntry }
     *
     * @return list of pairings
     */
    public List<PairingEntry> getPairings() {
        // Never returns null. The created list is stored, so additions persist.
        if (pairings == null) {
            pairings = new ArrayList<PairingEntry>();
        }
        return this.pairings;
    }
}
