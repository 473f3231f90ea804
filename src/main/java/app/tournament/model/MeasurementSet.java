package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConfigurationType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ConfigurationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}InitialDraw" minOccurs="0"/>
 *         &lt;element ref="{}DrawAcceleration" minOccurs="0"/>
 *         &lt;element ref="{}InitialRankings" minOccurs="0"/>
 *         &lt;element ref="{}IntermediateRankings" minOccurs="0"/>
 *         &lt;element ref="{}FinalRankings" minOccurs="0"/>
 *     &lt;/sequence>
 *       &lt;attribute name="BestPlayerByTieBreak" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="ForbiddingBack2Back" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="ForbiddingDraw" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="ForbiddingLoss" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="ForbiddingSameColor" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="GroupsSupport" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="HasSecondaryGroups" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="HomeClub" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="LanguageType" type="{}LanguageType" default="English" />
 *       &lt;attribute name="NotWhiteToFloaters" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="PairingRandomness" type="{}PercentageType" default="0" />
 *       &lt;attribute name="Pairing3lastRoleReversing" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="PairingPriority" type="{}PriorityType" default="ScoreColour" />
 *       &lt;attribute name="PairingUpDown" type="{}UpDownType" default="Down" />
 *       &lt;attribute name="PointsForBlackDraw" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForBlackLoss" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForBlackWin" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForDraw" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForForfeitLoss" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForForfeitWin" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForFullPointBye" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForHalfPointBye" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForLoss" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForPairingAllocatedBye" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForWin" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="PointsForZeroPointBye" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="TeamPlayersNumber" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="TeamSubstitutesNumber" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="TiebreakWhenNotPaired" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="RoundsWithTeamsFormat" type="{}IntervalType" default="" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "ConfigurationType")
public class MeasurementSet
        extends Configuration {

    /**
     * The points attributes are boxed Floats, so absence shows as null. Each getter substitutes a
     * default and returns a primitive, so callers cannot tell a default from an explicit value.
     * Passing null to a setter restores the default.
     */
    @XmlAttribute( name = "PointsForBlackDraw")
    protected Float pointsForBlackDraw;
    @XmlAttribute( name = "PointsForBlackLoss")
    protected Float pointsForBlackLoss;
    @XmlAttribute( name = "PointsForBlackWin")
    protected Float pointsForBlackWin;
    @XmlAttribute( name = "PointsForDraw")
    protected Float pointsForDraw;
    @XmlAttribute( name = "PointsForForfeitLoss")
    protected Float pointsForForfeitLoss;
    @XmlAttribute( name = "PointsForForfeitWin")
    protected Float pointsForForfeitWin;
    @XmlAttribute( name = "PointsForFullPointBye")
    protected Float pointsForFullPointBye;
    @XmlAttribute( name = "PointsForHalfPointBye")
    protected Float pointsForHalfPointBye;
    @XmlAttribute( name = "PointsForLoss")
    protected Float pointsForLoss;
    @XmlAttribute( name = "PointsForPairingAllocatedBye")
    protected Float pointsForPairingAllocatedBye;
    @XmlAttribute( name = "PointsForWin")
    protected Float pointsForWin;
    @XmlAttribute( name = "PointsForZeroPointBye")
    protected Float pointsForZeroPointBye;

    /**
     * Gets the value of the pointsForBlackDraw property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForBlackDraw() {
        // Defaults to 0.5. This is not derived from getPointsForDraw, so an explicit
        // PointsForDraw leaves it at its own default.
        return (pointsForBlackDraw == null)? 0.5F: pointsForBlackDraw;
    }

    /**
     * Sets the value of the pointsForBlackDraw property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForBlackDraw(Float value) {
        this.pointsForBlackDraw = value;
    }

    /**
     * Gets the value of the pointsForBlackLoss property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForBlackLoss() {
        // Defaults to 0, independent of getPointsForLoss.
        return (pointsForBlackLoss == null)? 0F: pointsForBlackLoss;
    }

    /**
     * Sets the value of the pointsForBlackLoss property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForBlackLoss(Float value) {
        this.pointsForBlackLoss = value;
    }

    /**
     * Gets the value of the pointsForBlackWin property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForBlackWin() {
        // Defaults to 1.0, independent of getPointsForWin.
        return (pointsForBlackWin == null)? 1F: pointsForBlackWin;
    }

    /**
     * Sets the value of the pointsForBlackWin property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForBlackWin(Float value) {
        this.pointsForBlackWin = value;
    }

    /**
     * Gets the value of the pointsForDraw property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForDraw() {
        // Defaults to 0.5.
        return (pointsForDraw == null)? 0.5F: pointsForDraw;
    }

    /**
     * Sets the value of the pointsForDraw property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForDraw(Float value) {
        this.pointsForDraw = value;
    }

    /**
     * Gets the value of the pointsForForfeitLoss property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForForfeitLoss() {
        // Defaults to 0.
        return (pointsForForfeitLoss == null)? 0F: pointsForForfeitLoss;
    }

    /**
     * Sets the value of the pointsForForfeitLoss property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForForfeitLoss(Float value) {
        this.pointsForForfeitLoss = value;
    }

    /**
     * Gets the value of the pointsForForfeitWin property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForForfeitWin() {
        // Defaults to 1.0.
        return (pointsForForfeitWin == null)? 1F: pointsForForfeitWin;
    }

    /**
     * Sets the value of the pointsForForfeitWin property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForForfeitWin(Float value) {
        this.pointsForForfeitWin = value;
    }

    /**
     * Gets the value of the pointsForFullPointBye property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForFullPointBye() {
        // Defaults to 1.0.
        return (pointsForFullPointBye == null)? 1F: pointsForFullPointBye;
    }

    /**
     * Sets the value of the pointsForFullPointBye property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForFullPointBye(Float value) {
        this.pointsForFullPointBye = value;
    }

    /**
     * Gets the value of the pointsForHalfPointBye property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForHalfPointBye() {
        // Defaults to 0.5.
        return (pointsForHalfPointBye == null)? 0.5F: pointsForHalfPointBye;
    }

    /**
     * Sets the value of the pointsForHalfPointBye property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForHalfPointBye(Float value) {
        this.pointsForHalfPointBye = value;
    }

    /**
     * Gets the value of the pointsForLoss property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForLoss() {
        // Defaults to 0.
        return (pointsForLoss == null)? 0F: pointsForLoss;
    }

    /**
     * Sets the value of the pointsForLoss property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForLoss(Float value) {
        this.pointsForLoss = value;
    }

    /**
     * Gets the value of the pointsForPairingAllocatedBye property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForPairingAllocatedBye() {
        // Defaults to 1.0.
        return (pointsForPairingAllocatedBye == null)? 1F: pointsForPairingAllocatedBye;
    }

    /**
     * Sets the value of the pointsForPairingAllocatedBye property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForPairingAllocatedBye(Float value) {
        this.pointsForPairingAllocatedBye = value;
    }

    /**
     * Gets the value of the pointsForWin property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForWin() {
        // Defaults to 1.0. The black-specific and forfeit values do not follow changes
        // to this one.
        return (pointsForWin == null)? 1F: pointsForWin;
    }

    /**
     * Sets the value of the pointsForWin property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForWin(Float value) {
        this.pointsForWin = value;
    }

    /**
     * Gets the value of the pointsForZeroPointBye property.
     *
     * @return possible object is
     * {@link Float }
     */
    public float getPointsForZeroPointBye() {
        // default is zero
        return (pointsForZeroPointBye == null)? 0F: pointsForZeroPointBye;
    }

    /**
     * Sets the value of the pointsForZeroPointBye property.
     *
     * @param value allowed object is
     *              {@link Float }
     */
    public void setPointsForZeroPointBye(Float value) {
        this.pointsForZeroPointBye = value;
    }

}
