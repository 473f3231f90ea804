/*
 * Sorts the thirteen colour-preference levels into white, black and neutral groupings, derives a
 * player's level from a string of past colours, and answers membership questions against those
 * groupings. The enum runs from the white levels through None to the black levels, mirrored around
 * None, so comparing ordinals elsewhere tells which of two levels lies nearer the white end. Other
 * classes read the static arrays directly and build their own lists from them.
 */
package app.pairing;

import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * Colour preference categories and their groupings
 */
public final class ColourRules {

	/**
	 * Every white level; together with allBlackTypes and None these cover all thirteen constants,
	 * so each level is white, black or None.
	 */
	static ColourPreference[] allWhiteTypes = { ColourPreference.AbsoluteWhite, ColourPreference.ColourWhite, 
		ColourPreference.DoubleWhite1, ColourPreference.DoubleWhite, ColourPreference.StrongWhite, ColourPreference.MildWhite };
	static ColourPreference[] allBlackTypes = { ColourPreference.AbsoluteBlack, ColourPreference.ColourBlack, 
		ColourPreference.DoubleBlack1, ColourPreference.DoubleBlack, ColourPreference.StrongBlack, ColourPreference.MildBlack };

	/**
	 * White levels that typeFromPattern gives when blacks lead by two or more or when the last two
	 * colours repeat; StrongWhite and MildWhite are left out.
	 */
	static ColourPreference[] whiteDoubleTypes = { ColourPreference.AbsoluteWhite, ColourPreference.ColourWhite, 
	ColourPreference.DoubleWhite1, ColourPreference.DoubleWhite };
	static ColourPreference[] blackDoubleTypes = { ColourPreference.AbsoluteBlack, ColourPreference.ColourBlack, 
	ColourPreference.DoubleBlack1, ColourPreference.DoubleBlack };

	static ColourPreference[] whiteColourTypes = { ColourPreference.AbsoluteWhite, ColourPreference.ColourWhite };
	static ColourPreference[] blackColourTypes = { ColourPreference.AbsoluteBlack, ColourPreference.ColourBlack };
	/**
	 * Every white level except MildWhite; PairingPlanner uses these for its alternate plan.
	 */
	static ColourPreference[] whiteStrongTypes = { ColourPreference.AbsoluteWhite, ColourPreference.ColourWhite, 
		ColourPreference.DoubleWhite1, ColourPreference.DoubleWhite, ColourPreference.StrongWhite };
	static ColourPreference[] blackStrongTypes = { ColourPreference.AbsoluteBlack, ColourPreference.ColourBlack, 
		ColourPreference.DoubleBlack1, ColourPreference.DoubleBlack, ColourPreference.StrongBlack };
	static ColourPreference[] noneTypes = { ColourPreference.None };
	/**
	 * Neutral group for the alternate plan, where mild levels count as having no preference.
	 */
	static ColourPreference[] noneOrMildTypes = { ColourPreference.None, ColourPreference.MildWhite, ColourPreference.MildBlack };
	
	/**
	 * No array holds null, so this check and the three like it return false for a null type.
	 */
	static boolean isWhite(ColourPreference type) {
		return Arrays.asList(allWhiteTypes).contains(type);
	}

	static boolean isBlack(ColourPreference type) {
		return Arrays.asList(allBlackTypes).contains(type);
	}
	
	static boolean isWhiteDouble(ColourPreference type) {
		return Arrays.asList(whiteDoubleTypes).contains(type);
	}
	
	static boolean isBlackDouble(ColourPreference type) {
		return Arrays.asList(blackDoubleTypes).contains(type);
	}

    /**
     * PairPriority compares ordinals of these constants, so reordering them changes which player
     * of a pair is put first.
     */
    static enum ColourPreference {
    	AbsoluteWhite("WWW"),
    	ColourWhite("WW"),
    	DoubleWhite1("W1"), 
    	DoubleWhite("W"),
    	StrongWhite("Ww", "(W)"),
    	MildWhite("w", "(w)"),
    	None("A"),
    	MildBlack("b", "(b)"),
    	StrongBlack("Bb", "(B)"), 
    	DoubleBlack("B"),
    	DoubleBlack1("B1"),
    	ColourBlack("BB"),
    	AbsoluteBlack("BBB");
    	
        private final String symbol;
        private final String altSymbol;
        
        /**
         * Single-symbol constants use the same text for symbol and display.
         */
        private ColourPreference(String sym) {
        	this(sym, sym);
        }
        
        private ColourPreference(String sym, String altSym) {
        	symbol = sym;
        	altSymbol = altSym;
        }
        
        public String getDisplay() {
        	return altSymbol;
        }
    }
    
    /**
     * Retrieve enum corresponding to a string of colour history
     */
    static ColourPreference typeFromPattern(String pattern) {
        ColourPreference type = null;
        boolean twoPrev = false;
        Boolean previous = null;
        int whiteCount = 0, blackCount = 0;
        boolean lastWhite = true;
        // Counts each colour; any character other than 'W' counts as black.
        for (int index = 0; index < pattern.length(); index++) {
            lastWhite = pattern.charAt(index) == 'W';
            if (lastWhite) {
                whiteCount++;
            }
            else {
                blackCount++;
            }
            // Ends up true only when the last two characters are both white or both black; it is
            // false after a single character because previous is still null.
            twoPrev = previous != null && (previous ^ lastWhite) == false;
            previous = lastWhite;
        }
        // previous stays null only for an empty history, which gives None.
        if (previous == null) {
            type = ColourPreference.None;
        } else {
            // Whites minus blacks; a negative spread means more blacks were played, so a white
            // level is chosen, and a positive one gives a black level.
            int spread = (whiteCount - blackCount);
            switch (spread) {
            // e.g. WBB: spread -1 and the last two are both B, so DoubleWhite1; WBW: spread 1 with
            // no repeat gives StrongBlack.
            case -1:
            	type = twoPrev ? ColourPreference.DoubleWhite1 : ColourPreference.StrongWhite;
                break;
            case 1:
            	type = twoPrev ? ColourPreference.DoubleBlack1 : ColourPreference.StrongBlack;
                break;
            // Balanced history: the level opposes the last colour, e.g. BWWB gives MildWhite and
            // BBWW gives DoubleBlack.
            case 0:
                type = lastWhite ? (twoPrev ? ColourPreference.DoubleBlack : ColourPreference.MildBlack)
                        : (twoPrev ? ColourPreference.DoubleWhite : ColourPreference.MildWhite);
                break;
            // e.g. WW: spread 2 with a repeat gives AbsoluteBlack; WWBW: spread 2 without a repeat
            // gives ColourBlack.
            default:
                assert Math.abs(spread) >= 2;
                type = spread >= 2 ? (twoPrev ? ColourPreference.AbsoluteBlack : ColourPreference.ColourBlack)
                        : (twoPrev ? ColourPreference.AbsoluteWhite : ColourPreference.ColourWhite);
                break;
            }
        }
        return type;
    }
 
    /**
     * True only when both levels are in the same double group; any non-double level, including
     * None, makes it false.
     */
    static boolean sameColourGroup(ColourPreference type1, ColourPreference type2) {
    	return isWhiteDouble(type1) && isWhiteDouble(type2) || isBlackDouble(type1) && isBlackDouble(type2);
    }
    
    private static Log log = null;
}
