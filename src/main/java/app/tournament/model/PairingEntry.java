package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PairingType complex type.</p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PairingType", propOrder = {
    "boardNumber",
    "white",
    "black",
    "result",
    "dnp",
    "dnpHadWhite",
    "dnpHadBlack"
})
public class PairingEntry {
    // The value is a primitive, so a missing BoardNumber reads as 0, and the element is always
    // written, even if it was never set.
    @XmlElement(name = "BoardNumber")
    protected int boardNumber;
    // White and Black are nullable, and either side may be absent. Check both for null before
    // unboxing, or a NullPointerException follows.
    @XmlElement(name = "White")
    protected Integer white;
    @XmlElement(name = "Black")
    protected Integer black;
    // This is null when the Result element is absent. Each side inside it may also be null.
    @XmlElement(name = "Result")
    protected ColorOutcome result;
    // DNP repeats. type = Integer.class names the item type of the list, and document order is
    // kept.
    @XmlElement(name = "DNP", type = Integer.class)
    protected List<Integer> dnp;
    // These are nullable and are written only when set. A null value leaves the element out
    // entirely.
    @XmlElement(name = "DnpHadWhite")
    protected Integer dnpHadWhite;
    @XmlElement(name = "DnpHadBlack")
    protected Integer dnpHadBlack;

    /**
     * Gets the value of the boardNumber property.
     */
    public int getBoardNumber() {
        return boardNumber;
    }

    /**
     * Sets the value of the boardNumber property.
     */
    public void setBoardNumber(int value) {
        this.boardNumber = value;
    }

    /**
     * Gets the value of the white property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getWhite() {
        return white;
    }

    /**
     * Sets the value of the white property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setWhite(Integer value) {
        this.white = value;
    }

    /**
     * Gets the value of the black property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getBlack() {
        return black;
    }

    /**
     * Sets the value of the black property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setBlack(Integer value) {
        this.black = value;
    }

    /**
     * Gets the value of the result property.
     * 
     * @return
     *     possible object is
     *     {@link ColorOutcome }
     *     
     */
    public ColorOutcome getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     * 
     * @param value
     *     allowed object is
     *     {@link ColorOutcome }
     *     
     */
    public void setResult(ColorOutcome value) {
        this.result = value;
    }

    /**
     * Gets the value of the dnp property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dnp property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDnp().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getDnp() {
        // Created on first access, so getDnp never returns null, and an absent DNP reads as an
        // empty list.
        if (dnp == null) {
            dnp = new ArrayList<Integer>();
        }
        return this.dnp;
    }

    /**
     * Gets the value of the dnpHadWhite property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDnpHadWhite() {
        return dnpHadWhite;
    }

    /**
     * Sets the value of the dnpHadWhite property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDnpHadWhite(Integer value) {
        this.dnpHadWhite = value;
    }

    /**
     * Gets the value of the dnpHadBlack property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getDnpHadBlack() {
        return dnpHadBlack;
    }

    /**
     * Sets the value of the dnpHadBlack property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setDnpHadBlack(Integer value) {
        this.dnpHadBlack = value;
    }

}
