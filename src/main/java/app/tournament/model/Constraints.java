package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound to the schema type ProhibitPairingsType and held by Round as prohibitPairings. Each
 * Pairing element becomes one ConstraintGroup.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProhibitPairingsType", propOrder = {
    "pairing"
})
public class Constraints {
    @XmlElement(name = "Pairing", required = true)
    protected List<ConstraintGroup> pairing;

    /**
     * Gets the value of the pairing property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pairing property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPairing().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConstraintGroup }
     * 
     * 
     */
    public List<ConstraintGroup> getPairing() {
        // Created on first access, so getPairing never returns null. An empty list writes no
        // Pairing element.
        if (pairing == null) {
            pairing = new ArrayList<ConstraintGroup>();
        }
        return this.pairing;
    }

}
