package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HeaderType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="HeaderType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="TournamentData" type="{}TournamentDataType" minOccurs="0"/>
 *         &lt;element name="Configuration" type="{}ConfigurationType"/>
 *         &lt;element name="PlayersNumber" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="RoundsNumber" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="CurrentRound" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="CompletedRounds" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType( XmlAccessType.FIELD)
@XmlType( name = "HeaderType", propOrder = {
        "tournamentData",
        "configuration",
        "playersNumber",
        "roundsNumber",
        "currentRound",
        "completedRounds"
})
public class ConfigValues {

    // The int fields below are primitives, so an absent optional element reads as 0,
    // indistinguishable from an explicit 0. This field holds the TournamentData element and is
    // null when it is absent.
    @XmlElement( name = "TournamentData")
    protected PlayerEntry tournamentData;
    // The only required element. The getter still returns null if the document omits it, because
    // nothing here supplies a default.
    @XmlElement( name = "Configuration", required = true)
    protected MeasurementSet configuration;
    // A primitive, so an absent PlayersNumber element reads as 0.
    @XmlElement( name = "PlayersNumber")
    protected int playersNumber;
    @XmlElement( name = "RoundsNumber")
    protected int roundsNumber;
    // currentRound and completedRounds are set independently; nothing here keeps them consistent.
    @XmlElement( name = "CurrentRound")
    protected int currentRound;
    @XmlElement( name = "CompletedRounds")
    protected int completedRounds;

    /**
     * Gets the value of the tournamentData property.
     *
     * @return possible object is
     * {@link PlayerEntry }
     */
    public PlayerEntry getTournamentData() {
        return tournamentData;
    }

    /**
     * Sets the value of the tournamentData property.
     *
     * @param value allowed object is
     *              {@link PlayerEntry }
     */
    public void setTournamentData(PlayerEntry value) {
        this.tournamentData = value;
    }

    /**
     * Gets the value of the configuration property.
     *
     * @return possible object is
     * {@link MeasurementSet }
     */
    public MeasurementSet getConfiguration() {
        return configuration;
    }

    /**
     * Sets the value of the configuration property.
     *
     * @param value allowed object is
     *              {@link MeasurementSet }
     */
    public void setConfiguration(MeasurementSet value) {
        this.configuration = value;
    }

    /**
     * Gets the value of the playersNumber property.
     */
    public int getPlayersNumber() {
        return playersNumber;
    }

    /**
     * Sets the value of the playersNumber property.
     */
    public void setPlayersNumber(int value) {
        this.playersNumber = value;
    }

    /**
     * Gets the value of the roundsNumber property.
     */
    public int getRoundsNumber() {
        return roundsNumber;
    }

    /**
     * Sets the value of the roundsNumber property.
     */
    public void setRoundsNumber(int value) {
        this.roundsNumber = value;
    }

    /** Gets the value of the current round */
    public int getCurrentRound() {
        return currentRound;
    }

    /**
     * Sets the value of the current round.
     *
     * @param value round to play
     */
    public void setCurrentRound(int value) {
        this.currentRound = value;
    }

    /**
     * Gets the number of completed rounds.
     */
    public int getCompletedRounds() {
        return completedRounds;
    }

    /**
     * Sets the number of rounds completed.
     *
     * @param value new number of rounds
     */
    public void setCompletedRounds(int value) {
        this.completedRounds = value;
    }
}
