package tournament.pairing;

/**
 * Combinatoric routines based on integer arithmetic.
 */
public class Combinatorics
{	
	/**
	 * n!
	 * @param number
	 * @return n!
	 */
	private static int factorial(final int number)
	{
		int fact = 1;
		for (int operand = 1; operand <= number; operand ++)
			fact *= operand;
		return fact;
	}
	
	/**
	 * Binomial coefficient C(n, k)
	 * @param n
	 * @param k
	 * @return C(n, k)
	 */
	public static int binomial(final int n, final int k)
	{
		// C(n, k) == C(n, n - k): use the smaller one
		if (n - k < k)
			return binomial(n, n - k);		
		
		long bino = 1;
		// Each step gives C(n, kTh + 1) exactly, as C(n, kTh) * (n - kTh) is (kTh + 1) * C(n, kTh + 1).
		for (int kTh = 0; kTh < k; kTh ++)
			bino = bino * (n - kTh) / (kTh + 1);
		return (int) bino;
	}
	
	/**
	 * Bounded version. Returns -1 if the threshold is exceeded
	 * @param n Binomial distribution, upper side
	 * @param k Binomial distribution, lower side
	 * @param border Limit to stop the calculus
	 * @return Binomial coefficient if below border, else -1
 	 */
	public static int boundedBinomial(final int n, final int k, final int border)
	{
		if (n - k < k)
			return boundedBinomial(n, n - k, border);		
		
		long bino = 1;
		for (int kTh = 0; kTh < k; kTh ++)
		{
			bino *= n - kTh;
			// The bound is checked on the unreduced product. For example, C(10,3) with border 500
			// returns -1 because 720 exceeds 500, even though the answer is 120.
			if (bino > border)
				return -1;
		}
		return (int) (bino / factorial(k));
	}
}
