package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TieBreakersType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="TieBreakersType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TieBreak" type="{}TieBreakType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "TieBreakersType", propOrder = {
        "tieBreaks"
})
public class TiebreakRules {

    // Each TieBreak element maps to a Tiebreak constant by its XmlEnumValue label, in document
    // order. The field stays null until the element is read or the getter runs.
    @XmlElement( name = "TieBreak",required = true)
    protected List<Tiebreak> tieBreaks;

    /**
     * Gets the value of the tieBreak property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tieBreak property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTieBreaks().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Tiebreak }
     *
     * @return list of tiebreaks
     */
    public List<Tiebreak> getTieBreaks() {
        // Never returns null. A missing list is created on first access and kept, so additions
        // persist.
        if (tieBreaks == null) {
            tieBreaks = new ArrayList<Tiebreak>();
        }
        return this.tieBreaks;
    }
}
