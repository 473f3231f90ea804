package app.tournament.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PlayerType complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlayerType", propOrder = {
    "pairingID",
    "rankingID",
    "mainIdentity",
    "country",
    "region",
    "birthDay",
    "rating"
})
public class Player {
    // PairingID and RankingID are primitives, so an absent element reads as 0 and is always
    // written. A 0 here cannot be told apart from a missing value.
    @XmlElement(name = "PairingID")
    protected int pairingID;
    @XmlElement(name = "RankingID")
    protected int rankingID;
    // MainIdentity, Country, Region and BirthDay are all optional and stay null when absent.
    @XmlElement(name = "MainIdentity")
    protected PlayerName mainIdentity;
    @XmlElement(name = "Country")
    protected String country;
    @XmlElement(name = "Region")
    protected String region;
    @XmlElement(name = "BirthDay")
    protected DateValue birthDay;
    // Each Rating element becomes one PlayerEntry. The accessor is named getRatings, but with
    // field access the XML name comes only from this annotation.
    @XmlElement(name = "Rating")
    protected List<PlayerEntry> rating;

    // Plain accessor. The value is 0 when the PairingID element was absent.
    public int getPairingID() {
        return pairingID;
    }

    public void setPairingID(int value) {
        this.pairingID = value;
    }

    /**
     * Gets the value of the rankingID property.
     */
    public int getRankingID() {
        return rankingID;
    }

    /**
     * Sets the value of the rankingID property.
     */
    public void setRankingID(int value) {
        this.rankingID = value;
    }

    /**
     * Gets the value of the mainIdentity property.
     *
     * @return
     *     possible object is
     *     {@link PlayerName }
     *
     */
    public PlayerName getMainIdentity() {
        return mainIdentity;
    }

    /**
     * Sets the value of the mainIdentity property.
     *
     * @param value
     *     allowed object is
     *     {@link PlayerName }
     *
     */
    public void setMainIdentity(PlayerName value) {
        this.mainIdentity = value;
    }

    /**
     * Gets the value of the country property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the region property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getRegion() {
        return region;
    }

    /**
     * Sets the value of the region property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRegion(String value) {
        this.region = value;
    }

    /**
     * Gets the value of the birthDay property.
     *
     * @return
     *     possible object is
     *     {@link DateValue }
     *
     */
    public DateValue getBirthDay() {
        return birthDay;
    }

    /**
     * Sets the value of the birthDay property.
     *
     * @param value
     *     allowed object is
     *     {@link DateValue }
     *
     */
    public void setBirthDay(DateValue value) {
        this.birthDay = value;
    }

    /**
     * Gets the value of the rating property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rating property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRatings().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Player.PlayerEntry }
     *
     *
     */
    public List<PlayerEntry> getRatings() {
        // Created on first access, so getRatings never returns null; a player without Rating
        // elements reads as an empty list. Changes to the returned list are written back on
        // marshalling.
        if (rating == null) {
            rating = new ArrayList<PlayerEntry>();
        }
        return this.rating;
    }

    /**
     * <p>Java class for anonymous complex type.</p>
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "type",
        "value",
        "title",
        "category",
        "id",
        "k",
        "identity"
    })
    public static class PlayerEntry {
        // Type is marked required and identifies which rating this entry carries. Nothing here
        // checks that a player's entries have distinct types.
        @XmlElement(name = "Type", required = true)
        protected String type;
        // The value is a primitive int, so an absent Value element reads as 0 rather than null.
        @XmlElement(name = "Value")
        protected int value;
        // Title is bound to the Title enum, so only its eight constant names map to a value; any
        // other text does not map to a constant.
        @XmlElement(name = "Title")
        protected Title title;
        @XmlElement(name = "Category")
        protected String category;
        @XmlElement(name = "ID")
        protected String id;
        // K is a nullable Integer, so unboxing it without a null check throws NullPointerException
        // when the element is absent.
        @XmlElement(name = "K")
        protected Integer k;
        // Identity is nullable and is null when the element is absent.
        @XmlElement(name = "Identity")
        protected PlayerName identity;

        /**
         * Gets the value of the type property.
         */
        public String getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         */
        public void setType(String value) {
            this.type = value;
        }

        /**
         * Gets the value of the value property.
         */
        public int getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         */
        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Gets the value of the title property.
         *
         * @return
         *     possible object is
         *     {@link Title }
         *
         */
        public Title getTitle() {
            return title;
        }

        /**
         * Sets the value of the title property.
         *
         * @param value
         *     allowed object is
         *     {@link Title }
         *
         */
        public void setTitle(Title value) {
            this.title = value;
        }

        /**
         * Gets the value of the category property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getCategory() {
            return category;
        }

        /**
         * Sets the value of the category property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setCategory(String value) {
            this.category = value;
        }

        /**
         * Gets the value of the id property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getId() {
            return id;
        }

        /**
         * Sets the value of the id property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setId(String value) {
            this.id = value;
        }

        /**
         * Gets the value of the k property.
         *
         * @return
         *     possible object is
         *     {@link Integer }
         *
         */
        public Integer getK() {
            return k;
        }

        /**
         * Sets the value of the k property.
         *
         * @param value
         *     allowed object is
         *     {@link Integer }
         *
         */
        public void setK(Integer value) {
            this.k = value;
        }

        /**
         * Gets the value of the identity property.
         *
         * @return
         *     possible object is
         *     {@link PlayerName }
         *
         */
        public PlayerName getIdentity() {
            return identity;
        }
    }

}
