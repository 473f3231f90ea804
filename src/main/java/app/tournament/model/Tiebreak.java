/*
 * Lists the tie-break methods a tournament file can name. JAXB binds each one to the exact text
 * used in the XML, so only these strings map to a constant. Each constant also keeps that same
 * text in its label.
 */
package app.tournament.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum Tiebreak {

    /**
     * Declaration order sets each constant's ordinal, so inserting a constant shifts the ordinals
     * of every constant after it.
     */
    @XmlEnumValue( "Points")
    POINTS( "Points"),
    @XmlEnumValue( "Buchholz")
    BUCHHOLZ( "Buchholz"),
    @XmlEnumValue( "Buchholz CUT-1")
    BUCHHOLZ_CUT_1( "Buchholz CUT-1"),
    @XmlEnumValue( "Buchholz CUT-2")
    BUCHHOLZ_CUT_2( "Buchholz CUT-2"),
    @XmlEnumValue( "Buchholz Middle-1")
    BUCHHOLZ_MIDDLE_1( "Buchholz Middle-1"),
    @XmlEnumValue( "Buchholz U-D 0")
    BUCHHOLZ_U_D_0( "Buchholz U-D 0"),
    @XmlEnumValue( "Sonneborn-Berger")
    SONNEBORN_BERGER( "Sonneborn-Berger"),
    @XmlEnumValue( "Progressive Score")
    PROGRESSIVE_SCORE( "Progressive Score"),
    @XmlEnumValue( "Koya System")
    KOYA_SYSTEM( "Koya System"),
    @XmlEnumValue( "Direct Encounter")
    DIRECT_ENCOUNTER( "Direct Encounter"),
    @XmlEnumValue( "Victories")
    VICTORIES( "Victories"),
    @XmlEnumValue( "Number Of Blacks")
    NUMBER_OF_BLACKS( "Number Of Blacks"),
    @XmlEnumValue( "Victories By Black")
    VICTORIES_BY_BLACK( "Victories By Black"),
    @XmlEnumValue( "Average Rating Opponents")
    AVERAGE_RATING_OPPONENTS( "Average Rating Opponents"),
    @XmlEnumValue( "Average Rating Opponents CUT-1")
    AVERAGE_RATING_OPPONENTS_CUT_1( "Average Rating Opponents CUT-1"),
    @XmlEnumValue( "Average Performance Rating Opponents")
    AVERAGE_PERFORMANCE_RATING_OPPONENTS( "Average Performance Rating Opponents"),
    @XmlEnumValue( "Best Result")
    BEST_RESULT( "Best Result"),
    /**
     * This one has no XmlEnumValue annotation, so JAXB maps it by its constant name, which is the
     * same text ID as its label.
     */
    ID( "ID"),
    @XmlEnumValue( "Pagano")
    PAGANO( "Pagano"),
    @XmlEnumValue( "Norgaard")
    NORGAARD( "Norgaard"),
    @XmlEnumValue( "Combo")
    COMBO( "Combo"),
    @XmlEnumValue( "Absolute Performance By TPR")
    ABSOLUTE_PERFORMANCE_BY_TPR( "Absolute Performance By TPR"),
    @XmlEnumValue( "Absolute Performance By Elo")
    ABSOLUTE_PERFORMANCE_BY_ELO( "Absolute Performance By Elo"),
    @XmlEnumValue( "Zermelo System")
    ZERMELO_SYSTEM( "Zermelo System"),
    @XmlEnumValue( "Missing Points System")
    MISSING_POINTS_SYSTEM( "Missing Points System"),
    @XmlEnumValue( "Bruno Buchholz Original System")
    BRUNO_BUCHHOLZ_ORIGINAL_SYSTEM( "Bruno Buchholz Original System"),
    @XmlEnumValue( "Precise TPR")
    PRECISE_TPR( "Precise TPR"),
    @XmlEnumValue( "Random")
    RANDOM( "Random"),
    @XmlEnumValue( "Extern Set")
    EXTERN_SET( "Extern Set");

    /**
     * Holds the text passed to the constructor. For every constant here it equals the XmlEnumValue
     * string, or the constant name in the case of ID.
     */
    private final String label;

    /**
     * Runs once per constant when the enum class loads and stores its text unchanged.
     */
    Tiebreak( String v) {
        label = v;
    }

}
