package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AccelerationType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccelerationType", propOrder = {
    "accelerated"
})
public class RoundResult {
    // Accelerated repeats as AcceleratedPoints items. It is marked required, yet an empty list writes
    // no Accelerated element at all.
    @XmlElement(name = "Accelerated", required = true)
    protected List<AcceleratedPoints> accelerated;

    /**
     * Gets the value of the accelerated property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the accelerated property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAccelerated().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AcceleratedPoints }
     *
     *
     */
    public List<AcceleratedPoints> getAccelerated() {
        // Created on first access, so callers always get a live, non-null list; an absent element
        // reads as empty.
        if (accelerated == null) {
            accelerated = new ArrayList<AcceleratedPoints>();
        }
        return this.accelerated;
    }

}
