package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Accelerated Points complex type
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="AcceleratedPoints">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Player" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="Points" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "AcceleratedPoints", propOrder = {
        "player",
        "points"
})
public class AcceleratedPoints {

    // A 1-based player number. ScoreSource stores points at index player - 1, so 0, or a value
    // above the header's player count, makes load throw.
    @XmlElement( name = "Player")
    protected int player;
    // Points credited in an accelerated round. The primitive reads as 0 when the element is
    // absent.
    @XmlElement( name = "Points")
    protected float points;

    /**
     * Gets the value of the player property.
     *
     * @return possible object is
     * integer
     */
    public int getPlayer() {
        // The field carries the JAXB binding, so unmarshalling sets it directly and never calls
        // this getter.
        return player;
    }

    /**
     * Sets the value of the player property.
     *
     * @param value integer
     */
    public void setPlayer(int value) {
        // Any int is stored as given. Nothing here checks the 1-based range described on the
        // field.
        this.player = value;
    }

    /**
     * Gets the value of the points property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPoints() {
        return points;
    }

    /**
     * Sets the value of the points property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPoints(float value) {
        // A float stores halves such as 0.5 exactly, but decimal fractions such as 0.1 are
        // rounded.
        this.points = value;
    }
}
