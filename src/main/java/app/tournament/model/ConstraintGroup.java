package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProhibitPairingType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ProhibitPairingType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ID" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded"/>
 *         &lt;element name="NOT" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "ProhibitPairingType", propOrder = {
        "id",
        "not"
})
public class ConstraintGroup {

    // With FIELD access JAXB reads and writes these fields directly, not through the accessors.
    // This list holds the repeated ID elements in document order.
    @XmlElement( name = "ID", type = Integer.class)
    protected List<Integer> id;
    // The repeated NOT elements, kept as a list separate from the IDs.
    @XmlElement( name = "NOT", type = Integer.class)
    protected List<Integer> not;

    /**
     * Gets the value of the id property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the id property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIds().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     *
     * @return List of integers
     */
    public List<Integer> getIds() {
        // Never returns null. An absent list is created on first access and stored, so additions
        // made through the returned list persist.
        if (id == null) {
            id = new ArrayList<Integer>();
        }
        return this.id;
    }

    /**
     * Gets the value of the not property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the not property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNots().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     *
     * @return List of integers
     */
    public List<Integer> getNots() {
        // Same lazy creation as getIds; the list is stored, so additions persist.
        if (not == null) {
            not = new ArrayList<Integer>();
        }
        return this.not;
    }
}
