package app.pairing;

import app.pairing.PairingTable.PlayerGroup;
import app.pairing.PairingTable.PlayerInfo;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Contains the current state of a Swiss System search for a pairing.
 */
class PairingState extends PlayerGroup
{
	private static Log log = null;

	enum Homogeneity
	{
		Homogeneous("HMG"),
		Heterogeneous("HTG"),
		VeryHeterogeneous("VHG");

		String label;
		Homogeneity(String label) { this.label=label; }
	}


	/**
	 * # players in player input list
	 */
	private int size = 0;

	/**
	 * Number of players ahead of the pivot player.
	 */
	private int groupSize = 0;

	/**
	 * Floater limit, initially Min(groupSize, size-groupSize)
	 */
	private int limit = 0;

	/**
	 * Flag set by setSealed
	 */
	private boolean sealed = false;

	/**
	 * Solution slack parameter
	 */
	private int slack = 0;

	/**
	 * Homogeneity status of the current group
	 */
	private Homogeneity homogeneity;

	private float topScore;
	private float pivotScore;
	private float bottomScore;

	/**
	 * Result of isLinear(), forced to true by reset and setSealed
	 */
	private boolean linear = true;

	/**
	 * Search table, cached for current state
	 */
	private SearchTable cachedTable;

	/**
	 * onFlag value with which cachedTable was built
	 */
	private boolean cachedTableFlag;

	/**
	 * Search table built by getTableCached
	 */
	private SearchTable cachedTableSimple;

	/**
	 * Flag passed to the PairingState(List, boolean) constructor
	 */
	private boolean paired = false;

	/**
	 * Players from the next score group onwards, set by reset()
	 */
	private PairingTable.PlayerInfo lowerPlayers[];


	/**
	 * Simple constructor with group size zero
	 */
	PairingState(List<Integer> playerNumbers)
	{
		this(playerNumbers, 0);
	}


	/**
	 * Creates a PairingState from the given players, leaving out the excluded ones.
	 *
	 * @param exclude	excluded player numbers
	 */
	PairingState(List<Integer> playerNumbers, List<Integer> exclude)
	{
		super(playerNumbers, exclude);
		int n = playerNumbers==null ? 0 : playerNumbers.size();

		initialize(n);
	}


	/**
	 * Creates a PairingState from the given players.
	 *
	 * @param playerNumbers
	 * @param selectNotPaired	true to exclude the remaining players of the round, false to exclude the current score group
	 */
	PairingState(List<Integer> playerNumbers, boolean selectNotPaired)
	{
		this(playerNumbers, selectNotPaired==true ? RoundPairer.remainingIndices() : RoundPairer.currentGroup());
		paired = selectNotPaired;
	}


	/**
	 * Constructor used (repeatedly) in search loop.
	 * <p>
	 * @param playerNumbers
	 * @param groupSize
	 */
	PairingState(List<Integer> playerNumbers, int groupSize)
	{
		super(playerNumbers);
		initialize(groupSize);
	}


	private void initialize(int groupSize)
	{
		size = players.length;
		this.groupSize = groupSize;
		limit = Math.min(this.groupSize, size-this.groupSize);
		int slackOnS1 = this.groupSize - limit;
		// Slack covers S1 players without partners in the group, plus 1 if the rest is odd.
		// Example: size 7, groupSize 2 gives limit 2, slack 1.
		slack = slackOnS1 + (size - slackOnS1)%2;

		pivotScore = getPlayerAt(groupSize).score;
		topScore = sortedPlayers.first().score;
		// bottomScore is stored one point below the lowest score; the heterogeneity test adds the point
		// back.
		bottomScore = sortedPlayers.last().score - 1.0f;

		if (topScore == pivotScore)
		{
			// If the top score equals the pivot's, every player shares one score, which is only
			// consistent with no group ahead of the pivot.
			assert groupSize==0;
			homogeneity = Homogeneity.Homogeneous;
		}
		else if (groupSize==0 || topScore != getPlayerAt(groupSize-1).score || pivotScore != bottomScore + 1.0f)
			homogeneity = Homogeneity.VeryHeterogeneous;
		else
			homogeneity = Homogeneity.Heterogeneous;

		this.linear = isLinear();
	}


	/**
	 * Checks if we can pair players here with a fall-back algorithm
	 */
	private boolean isLinear()
	{
		if (size==1)
		{
			return true;
		}

		int requires = 0;
		int numWhiteSkip = 0, numBlackSkip = 0, maxUnopposed = 0;
		boolean allowUnopposed = isSealed();

		for (PlayerInfo pi : getPlayerArray())
		{
			if (!pi.heavyScore)
			{
				if (ColourRules.isWhiteDouble(pi.colourPreference))
					numWhiteSkip++;
				else if (ColourRules.isBlackDouble(pi.colourPreference))
					numBlackSkip++;
			}

			if (allowUnopposed  &&  !pi.hasSpecial)
			{
				allowUnopposed = false;
			}

			requires = Math.max(requires, pi.opponents.length);
			// A non-null forbidden list counts its length plus one toward the unopposed bound.
			maxUnopposed = Math.max(maxUnopposed, pi.forbidden == null ? 0 : pi.forbidden.length + 1);
		}

		int maxColorPairs = Math.max(numWhiteSkip, numBlackSkip);
		maxUnopposed += maxColorPairs;

		// True when the fallback can be used: unopposed play is allowed, or the constraints are
		// large relative to the group size.
		boolean rval = (allowUnopposed  ||  size <= 2*requires + maxUnopposed  ||
		maxUnopposed > size/2);

		return rval;
	}


	SearchTable getTable(boolean onFlag, boolean fastFlag)
	{
		// Rebuilds when no table exists, or when the flag is requested but the cached table was
		// built without it.
		if (cachedTable == null  ||  (onFlag && !cachedTableFlag))
		{
			cachedTable = new SearchTable(this, linear ? Integer.valueOf(0) : null, onFlag, fastFlag);
			cachedTableFlag = onFlag;
		}
		return cachedTable;
	}


	SearchTable resetTable(boolean onFlag, boolean fastFlag)
	{
		cachedTable = null;
		return getTable(onFlag, fastFlag);
	}


	SearchTable getTableCached(boolean fastFlag)
	{
		if (cachedTable != null)
		  return cachedTable;
		if (cachedTableSimple == null)
		  cachedTableSimple = new SearchTable(this, !fastFlag && !linear ? null : -1, false, false);
		return cachedTableSimple;
	}


	/**
	 * Creates a new search table with the given value and both flags false.
	 */
	SearchTable newTable(int onFlag)
	{
		return new SearchTable(this, onFlag, false, false);
	}


	void reset()
	{
		lowerPlayers = RoundPairer.lowerPlayers();
		linear = true;
		cachedTable = null;
	}


	PlayerInfo[] getLowerPlayers()
	{
		return lowerPlayers;
	}


	List<Integer> getItems()
	{
		return getIds();
	}


	boolean isSealed()
	{
		return sealed;
	}


	int getGroupSize()
	{
		return groupSize;
	}


	int getLimit()
	{
		return limit;
	}


	int getSlack()
	{
		return slack;
	}


	public Homogeneity getHomogeneity()
	{
		return homogeneity;
	}


	public float getTopScore()
	{
		return topScore;
	}


	public float getPivotScore()
	{
		return pivotScore;
	}


	public float getBottomScore()
	{
		return bottomScore;
	}


	boolean isPaired()
	{
		return paired;
	}


	/**
	 * Tag state as sealed if flag is true
	 */
	void setSealed(boolean flag)
	{
		if (flag)
		{
			boolean allowVacuous = false;

			for (int i=groupSize; !allowVacuous && i<size; i++)
			{
				allowVacuous = !getPlayerAt(i).hasSpecial;
			}

			// All players from the pivot on have the special flag

			if (!allowVacuous)
			{
				if (groupSize > 0  &&  limit == groupSize)
				{
					assert slack == 1;
					// When every remaining player has the special flag and the whole group would
					// float, one less floater is allowed.
					limit--;
				}
				linear = true;
			}
		}

		sealed = flag;
	}


	void setGroupSize(int groupSize)
	{
		this.groupSize = groupSize;
		setLimit(this.groupSize);
	}


	void setLimit(int limit)
	{
		this.limit = limit;
		refresh();
	}


	private void refresh()
	{
	}


	void setSlack(int slack)
	{
		this.slack = slack;
	}


	/**
	 * Returns the number of player items in the state.
	 */
	int size()
	{
		return size;
	}
}
