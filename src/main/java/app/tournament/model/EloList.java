package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InitialRankingsType complex type.</p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InitialRankingsType", propOrder = {
    "ratingTypeOrder"
})
public class EloList {
    // RatingTypeOrder may repeat. List order follows document order and is kept when writing.
    @XmlElement(name = "RatingTypeOrder", required = true)
    protected List<String> ratingTypeOrder;

    /**
     * Gets the value of the ratingTypeOrder property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ratingTypeOrder property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRatingTypeOrder().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getRatingTypeOrder() {
        // Created on first access, so callers always get a live, non-null list, and an absent
        // element reads as empty rather than null.
        if (ratingTypeOrder == null) {
            ratingTypeOrder = new ArrayList<String>();
        }
        return this.ratingTypeOrder;
    }

}
