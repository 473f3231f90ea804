package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Bound to the schema type PseudoDate. Either child may be absent, so a reader has to handle a
 * null date and look at infoDate, which is free text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PseudoDate", propOrder = {
    "date",
    "infoDate"
})
public class DateValue {
    @XmlElement(name = "Date")
    protected XMLGregorianCalendar date;
    @XmlElement(name = "InfoDate")
    protected String infoDate;

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDate() {
        return date;
    }

    /**
     * Gets the value of the infoDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInfoDate() {
        return infoDate;
    }

    /**
     * Sets the value of the infoDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInfoDate(String value) {
        this.infoDate = value;
    }

}
