package app.tournament.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root data.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "header",
    "players",
    "rounds"
})
@XmlRootElement(name = "Tournament")
public class TournamentData {
	// Maps the root Tournament element. With field access, JAXB reads and writes these fields
	// directly, so the setters play no part in binding. Header and Players are marked required,
	// but nothing here checks that, and either field is null when its element is absent.
	@XmlElement(name = "Header", required = true)
    protected ConfigValues header;
    @XmlElement(name = "Players", required = true)
    protected PlayerList players;
    // Rounds is optional, so getRounds returns null when the element is absent; callers must check
    // for null before use.
    @XmlElement(name = "Rounds")
    protected ColourRecord rounds;

    /**
     * Gets the value of the header property.
     * 
     * @return
     *     possible object is
     *     {@link ConfigValues }
     *     
     */
    public ConfigValues getHeader() {
        return header;
    }

    /**
     * Sets the value of the header property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConfigValues }
     *     
     */
    public void setHeader(ConfigValues value) {
        this.header = value;
    }

    /**
     * Gets the value of the players property.
     * 
     * @return
     *     possible object is
     *     {@link PlayerList }
     *     
     */
    public PlayerList getPlayers() {
        return players;
    }

    /**
     * Sets the value of the players property.
     * 
     * @param value
     *     allowed object is
     *     {@link PlayerList }
     *     
     */
    public void setPlayers(PlayerList value) {
        this.players = value;
    }

    /**
     * Gets the value of the rounds property.
     * 
     * @return
     *     possible object is
     *     {@link ColourRecord }
     *     
     */
    public ColourRecord getRounds() {
        return rounds;
    }

    /**
     * Sets the value of the rounds property.
     * 
     * @param value
     *     allowed object is
     *     {@link ColourRecord }
     *     
     */
    public void setRounds(ColourRecord value) {
        this.rounds = value;
    }

}
