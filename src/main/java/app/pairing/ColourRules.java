package app.pairing;

import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * Colour preference categories and their groupings
 */
public final class ColourRules {

	static ScoreType[] allWhiteTypes = { ScoreType.AbsoluteWhite, ScoreType.ColourWhite, 
		ScoreType.DoubleWhite1, ScoreType.DoubleWhite, ScoreType.StrongWhite, ScoreType.MildWhite };
	static ScoreType[] allBlackTypes = { ScoreType.AbsoluteBlack, ScoreType.ColourBlack, 
		ScoreType.DoubleBlack1, ScoreType.DoubleBlack, ScoreType.StrongBlack, ScoreType.MildBlack };

	static ScoreType[] whiteDoubleTypes = { ScoreType.AbsoluteWhite, ScoreType.ColourWhite, 
	ScoreType.DoubleWhite1, ScoreType.DoubleWhite };
	static ScoreType[] blackDoubleTypes = { ScoreType.AbsoluteBlack, ScoreType.ColourBlack, 
	ScoreType.DoubleBlack1, ScoreType.DoubleBlack };

	static ScoreType[] whiteColourTypes = { ScoreType.AbsoluteWhite, ScoreType.ColourWhite };
	static ScoreType[] blackColourTypes = { ScoreType.AbsoluteBlack, ScoreType.ColourBlack };
	static ScoreType[] whiteStrongTypes = { ScoreType.AbsoluteWhite, ScoreType.ColourWhite, 
		ScoreType.DoubleWhite1, ScoreType.DoubleWhite, ScoreType.StrongWhite };
	static ScoreType[] blackStrongTypes = { ScoreType.AbsoluteBlack, ScoreType.ColourBlack, 
		ScoreType.DoubleBlack1, ScoreType.DoubleBlack, ScoreType.StrongBlack };
	static ScoreType[] noneTypes = { ScoreType.None };
	static ScoreType[] noneOrMildTypes = { ScoreType.None, ScoreType.MildWhite, ScoreType.MildBlack };
	
	static boolean isWhite(ScoreType type) {
		return Arrays.asList(allWhiteTypes).contains(type);
	}

	static boolean isBlack(ScoreType type) {
		return Arrays.asList(allBlackTypes).contains(type);
	}
	
	static boolean isWhiteDouble(ScoreType type) {
		return Arrays.asList(whiteDoubleTypes).contains(type);
	}
	
	static boolean isBlackDouble(ScoreType type) {
		return Arrays.asList(blackDoubleTypes).contains(type);
	}

    /**
     * Order matters: declared from strongest white need to strongest black need, and PairPriority
     * compares ordinals.
     */
    static enum ScoreType {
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
         * Types with one symbol use it as the display form too.
         */
        private ScoreType(String sym) {
        	this(sym, sym);
        }
        
        private ScoreType(String sym, String altSym) {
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
    static ScoreType typeFromPattern(String pattern) {
        // Empty history gives None; otherwise the white-black difference picks the strength and a
        // repeated final colour makes it a double or absolute type.
        ScoreType type = null;
        boolean twoPrev = false;
        Boolean previous = null;
        int whiteCount = 0, blackCount = 0;
        boolean lastWhite = true;
        for (int index = 0; index < pattern.length(); index++) {
            // Any character other than 'W' counts as black.
            lastWhite = pattern.charAt(index) == 'W';
            if (lastWhite) {
                whiteCount++;
            }
            else {
                blackCount++;
            }
            // True when the last two games had the same colour; only the final pair matters after
            // the loop.
            twoPrev = previous != null && (previous ^ lastWhite) == false;
            previous = lastWhite;
        }
        if (previous == null) {
            type = ScoreType.None;
        } else {
            int spread = (whiteCount - blackCount);
            switch (spread) {
            // One more black than white. Example: "WBB" has spread -1 and a repeated final colour,
            // so DoubleWhite1.
            case -1:
            	type = twoPrev ? ScoreType.DoubleWhite1 : ScoreType.StrongWhite;
                break;
            case 1:
            	type = twoPrev ? ScoreType.DoubleBlack1 : ScoreType.StrongBlack;
                break;
            case 0:
                // Balanced histories want the opposite of the last colour.
                type = lastWhite ? (twoPrev ? ScoreType.DoubleBlack : ScoreType.MildBlack)
                        : (twoPrev ? ScoreType.DoubleWhite : ScoreType.MildWhite);
                break;
            default:
                // A spread of two or more means a colour requirement; a repeated final colour
                // raises it to absolute.
                assert Math.abs(spread) >= 2;
                type = spread >= 2 ? (twoPrev ? ScoreType.AbsoluteBlack : ScoreType.ColourBlack)
                        : (twoPrev ? ScoreType.AbsoluteWhite : ScoreType.ColourWhite);
                break;
            }
        }
        return type;
    }
 
    /**
     * True only when both types are double-or-stronger on the same side; strong and mild types
     * never match.
     */
    static boolean sameColourGroup(ScoreType type1, ScoreType type2) {
    	return isWhiteDouble(type1) && isWhiteDouble(type2) || isBlackDouble(type1) && isBlackDouble(type2);
    }
    
    private static Log log = null;
}
