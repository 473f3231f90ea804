package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RoundType complex type.</p>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoundType", propOrder = {
    "date",
    "acceleration",
    "prohibitPairings",
    "pairings",
    "zpb",
    "hpb",
    "fpb",
    "fl",
    "fw",
    "pab"
})
public class Round {
    // Date is optional; when present it may carry either a typed date or free text, as DateValue
    // allows.
    @XmlElement(name = "Date")
    protected DateValue date;
    // Acceleration is bound to the schema type AccelerationType through RoundResult. It is null
    // when absent.
    @XmlElement(name = "Acceleration")
    protected RoundResult acceleration;
    // ProhibitPairings is nullable and has no lazy creation, unlike the list fields below, so
    // check it for null before use.
    @XmlElement(name = "ProhibitPairings")
    protected Constraints prohibitPairings;
    // Pairings is null when the round has no Pairings element.
    @XmlElement(name = "Pairings")
    protected PairingList pairings;
    // ZPB, HPB, FPB, FL and FW each repeat as integer lists. type = Integer.class names the item
    // type. Document order is kept, and an empty list writes no element.
    @XmlElement(name = "ZPB", type = Integer.class)
    protected List<Integer> zpb;
    @XmlElement(name = "HPB", type = Integer.class)
    protected List<Integer> hpb;
    @XmlElement(name = "FPB", type = Integer.class)
    protected List<Integer> fpb;
    @XmlElement(name = "FL", type = Integer.class)
    protected List<Integer> fl;
    @XmlElement(name = "FW", type = Integer.class)
    protected List<Integer> fw;
    // PAB is a single nullable Integer, not a list; at most one value is held per round.
    @XmlElement(name = "PAB")
    protected Integer pab;
    // RoundNumber is an XML attribute, not a child element. It is a required primitive, so a
    // missing attribute reads as 0.
    @XmlAttribute(name = "RoundNumber", required = true)
    protected int roundNumber;

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link DateValue }
     *     
     */
    public DateValue getDate() {
        // The returned DateValue is the live object held by this round, not a copy.
        return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *     allowed object is
     *     {@link DateValue }
     *     
     */
    public void setDate(DateValue value) {
        this.date = value;
    }

    /**
     * Gets the value of the acceleration property.
     * 
     * @return
     *     possible object is
     *     {@link RoundResult }
     *     
     */
    public RoundResult getAcceleration() {
        return acceleration;
    }

    /**
     * Sets the value of the acceleration property.
     * 
     * @param value
     *     allowed object is
     *     {@link RoundResult }
     *     
     */
    public void setAcceleration(RoundResult value) {
        this.acceleration = value;
    }

    /**
     * Gets the value of the prohibitPairings property.
     * 
     * @return
     *     possible object is
     *     {@link Constraints }
     *     
     */
    public Constraints getProhibitPairings() {
        return prohibitPairings;
    }

    /**
     * Gets the value of the pairings property.
     * 
     * @return
     *     possible object is
     *     {@link PairingList }
     *     
     */
    public PairingList getPairings() {
        return pairings;
    }

    /**
     * Sets the value of the pairings property.
     * 
     * @param value
     *     allowed object is
     *     {@link PairingList }
     *     
     */
    public void setPairings(PairingList value) {
        this.pairings = value;
    }

    /**
     * Gets the value of the zpb property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the zpb property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getZpb().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getZpb() {
        // Created on first access, so getZpb never returns null. Changes to the returned list are
        // written on marshalling.
        if (zpb == null) {
            zpb = new ArrayList<Integer>();
        }
        return this.zpb;
    }

    /**
     * Gets the value of the hpb property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hpb property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHpb().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getHpb() {
        // Created on first access, so getHpb never returns null, and an absent HPB reads as empty.
        if (hpb == null) {
            hpb = new ArrayList<Integer>();
        }
        return this.hpb;
    }

    /**
     * Gets the value of the fpb property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fpb property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFpb().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getFpb() {
        // Created on first access, so getFpb never returns null, and an absent FPB reads as empty.
        if (fpb == null) {
            fpb = new ArrayList<Integer>();
        }
        return this.fpb;
    }

    /**
     * Gets the value of the fl property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fl property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFl().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getFl() {
        // Created on first access, so getFl never returns null, and an absent FL reads as empty.
        if (fl == null) {
            fl = new ArrayList<Integer>();
        }
        return this.fl;
    }

    /**
     * Gets the value of the fw property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fw property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFw().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getFw() {
        // Created on first access, so getFw never returns null, and an absent FW reads as empty.
        if (fw == null) {
            fw = new ArrayList<Integer>();
        }
        return this.fw;
    }

    /**
     * Gets the value of the pab property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getPab() {
        return pab;
    }

    /**
     * Sets the value of the pab property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setPab(Integer value) {
        this.pab = value;
    }

    /**
     * Players with a bye in this round: full-point and half-point byes and the pairing-allocated bye.
     */
    public List<Integer> getByePlayers() {
        List<Integer> byes = new ArrayList<Integer>(getFpb());
        byes.addAll(getHpb());
        if (pab != null) {
            byes.add(pab);
        }
        return byes;
    }

    /**
     * Players already named in this round's pairings, played or forfeited.
     */
    public List<Integer> getPairedPlayers() {
        List<Integer> paired = new ArrayList<Integer>();
        if (pairings != null) {
            for (PairingEntry entry : pairings.getPairings()) {
                for (Integer id : new Integer[] { entry.getWhite(), entry.getBlack(), entry.getDnpHadWhite(), entry.getDnpHadBlack() }) {
                    if (id != null) {
                        paired.add(id);
                    }
                }
                paired.addAll(entry.getDnp());
            }
        }
        return paired;
    }

    /**
     * Gets the value of the roundNumber property.
     * 
     */
    public int getRoundNumber() {
        // The value is 0 when the RoundNumber attribute was missing.
        return roundNumber;
    }

    /**
     * Sets the value of the roundNumber property.
     * 
     */
    public void setRoundNumber(int value) {
        this.roundNumber = value;
    }
}
