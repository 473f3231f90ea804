/*
 * Enumerates bit sets level by level. next asks the subclass for more sets at the current level,
 * moves up a level when they run out, and returns null once level reaches lowerLimit or
 * upperLimit/2. Each set it returns is checked by isValid.
 */
package app.pairing;

import java.util.BitSet;

import org.apache.commons.logging.Log;

public abstract class SetGenerator
{
	private static Log log = null;
	
	protected int lowerLimit;
	protected int upperLimit;
	protected boolean exactSizeConstraint;
	protected int level;
	
	protected SetGenerator(int lowerLimit, int upperLimit)
	{
		assert upperLimit >= lowerLimit;
		
		// Equal limits reserve bit 0 as an always-set marker and shrink lowerLimit by one.
		this.exactSizeConstraint = lowerLimit == upperLimit;
		this.lowerLimit = lowerLimit + (exactSizeConstraint ? -1 : 0);
		this.upperLimit = upperLimit;
		
		setLevel(1);
	}
	
	protected abstract void setLevel(int level);
	protected abstract boolean hasNext();
	protected abstract BitSet fillSet(int bitOffset, BitSet set);
	
	public BitSet next()
	{
		if(!hasNext())
		{
			if((level >= (upperLimit / 2)) || (level >= lowerLimit))
			{
				return null;
			}
			
			setLevel(level + 1);
		}
		
		final int marker = exactSizeConstraint ? 1 : 0;
		final int legalSize = marker + lowerLimit + upperLimit;
		
		BitSet set = new BitSet(legalSize);
		
		if(exactSizeConstraint)
		{
			set.set(0);
		}
		
		set = fillSet(marker, set);
		
		final boolean valid = isValid(set);
		assert valid;
		
		return set;
	}
	
	protected boolean isValid(BitSet set)
	{
		final int marker = exactSizeConstraint ? 1 : 0;
		
		assert set.cardinality() == (marker + lowerLimit);
		
		BitSet clone = (BitSet)set.clone();
		clone.flip(0, marker + lowerLimit + upperLimit);
		
		assert clone.cardinality() == upperLimit;
		
		int pos = -1;
		int neg = -1;
		
		// A set is valid when, after skipping the first upperLimit-lowerLimit clear bits, each
		// k-th set bit precedes the k-th remaining clear bit. For example, limits 3 and 4 with
		// bits {0,1,3} compare 0, 1 and 3 against 4, 5 and 6.
		if(!exactSizeConstraint)
		{
			for(int i = lowerLimit; i < upperLimit; i++) // skip right side
			{
				neg = clone.nextSetBit(neg + 1);
			}
		}
		
		for(int i = 0; i < marker + lowerLimit; i++) // compare left side
		{
			pos = set.nextSetBit(pos + 1);
			neg = clone.nextSetBit(neg + 1);
			
			if(pos > neg)
			{
				return false;
			}
		}
		
		return true;
	}
}
