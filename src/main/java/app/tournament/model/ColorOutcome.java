package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound to the schema type ResultType: one outcome per colour, written White before Black in
 * propOrder sequence. Both are marked required, but nothing here enforces that; a null side is
 * simply not written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultType", propOrder = {
    "whiteResult",
    "blackResult"
})
public class ColorOutcome {
    @XmlElement(name = "WhiteResult", required = true)
    protected Outcome whiteResult;
    @XmlElement(name = "BlackResult", required = true)
    protected Outcome blackResult;

    /**
     * Gets the value of the whiteResult property.
     * 
     * @return
     *     possible object is
     *     {@link Outcome }
     *     
     */
    public Outcome getWhiteResult() {
        return whiteResult;
    }

    /**
     * Sets the value of the whiteResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link Outcome }
     *     
     */
    public void setWhiteResult(Outcome value) {
        this.whiteResult = value;
    }

    /**
     * Gets the value of the blackResult property.
     * 
     * @return
     *     possible object is
     *     {@link Outcome }
     *     
     */
    public Outcome getBlackResult() {
        return blackResult;
    }

    /**
     * Sets the value of the blackResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link Outcome }
     *     
     */
    public void setBlackResult(Outcome value) {
        this.blackResult = value;
    }

}
