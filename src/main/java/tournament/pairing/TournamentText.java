package tournament.pairing;

import app.tournament.model.ColorOutcome;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.Player;
import app.tournament.model.PlayerName;

import java.util.List;
import java.util.Vector;

/**
 * Definition of lots of useful common routines not bound to specific pairing aspects 
 */
public final class TournamentText
{		
	/**
	 * Platform line separator
	 */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Section breaker for pieces of advice
	 */
	public static final String sectionBreak = lineSeparator + "####" + lineSeparator;

	/**
	 * Description of a PlayerName as a string
	 * @param name Record to be stringified
	 * @return Oneline text of the name
	 */
	public static String describe(final PlayerName name)
	{		
		String description = name.getSimpleName();
		if (description == null)
		{
			String firstName = "";
			String midName = "";
			String lastName = "";
			for (PlayerName.PersonName part: name.getComplexName())
			{
				final String first = part.getFirstName();
				if (first != null)
					firstName += " " + first;
				final String mid = part.getMiddleName();
				if (mid != null)
					midName += " " + mid;
				final String last = part.getLastName();
				if (last != null)
					lastName += " " + last;
			}
			// All first names come first, then middle names, then last names, not part by part.
			description = (firstName + midName + lastName).trim();
		}
		return description;
	}
	
	/**
	 * Convenience method to create a factual, rather than authoritative, participant name
	 * @param player Player to inspect
	 * @param entry Entry closest to the information needed
	 * @return Name that CAN be assigned to the entry
	 */
	public static String getPlayerName(final Player player, final Player.PlayerEntry entry)
	{
		String actual = "";
		if (entry != null && entry.getTitle() != null)
			actual = entry.getTitle().toString();
		else if (entry != null && entry.getCategory() != null)
			actual = entry.getCategory();
		else
		{ 
			// The name falls back to the first other entry that has a value or text.
			for (Player.PlayerEntry other: player.getRatings())
			{
				if (other == entry)
					continue;
				
				if (other.getTitle() != null)
					return other.getTitle().toString();							
				else if (other.getCategory() != null)
					return other.getCategory();			
			}
		}
		return actual;
	}
	
	/**
	 * Convenience method to create a nice-to-look-at participant name
	 * @param player Player to inspect
	 * @param fullName If true the full name is preferred
	 * @return Name that CAN be assigned to the entry
	 */
	public static String getDisplayName(final Player player, final boolean fullName)
	{
		final String longName = player.getCountry();
		if (fullName && longName != null)
			return longName;
		
		final String genericName = player.getRegion();
		if (genericName != null)
			return genericName;
		
		if (longName != null)
			return longName;

		return "";	
	}
	
	/**
	 * Find a player entry under a specific domain
	 * @param player Player to check
	 * @param domain Domain to be found
	 * @return First player entry found under that domain. May be null
	 */
	public static Player.PlayerEntry findEntry(final Player player,	String domain)
	{
		for (final Player.PlayerEntry entry: player.getRatings())
			if (entry.getType().equals(domain))
				return entry;
		return null;
	}
	
	/**
	 * Canonicalize the pairing table to infer a key to be used to identify the pairings among different rounds
	 * @param pEntry Entry to be parsed
	 * @return Array of 2 integers, null if the entry names no players
	 */
	public static Integer[] getPairingKey(final PairingEntry pEntry)
	{
		// The copy keeps the entry's own list unchanged when the doublebox players are added.
		List<Integer> pairKey = new Vector<Integer>(pEntry.getDnp());
		if (pairKey.size() == 0)
		{
			// doublebox fashion
			final Integer player1 = pEntry.getDnpHadWhite();
			final Integer player2 = pEntry.getDnpHadBlack();
			assert (player1 == null) == (player2 == null);
			if (player1 == null)
				return null;
			else
			{
				pairKey.add(player1);
				pairKey.add(player2);
			}
		}
		assert pairKey.size() == 2;
		return pairKey.toArray(new Integer[0]);
	}
	
	/**
	 * Utility to store a game score into a ColorOutcome object
	 * @param score ColorOutcome to be assigned
	 * @param value Value of the result
	 */
	public static void applyResult(final ColorOutcome score, final ScoreCalculator.GameResult value)
	{
		switch (value)
		{
		case WW:
			score.setWhiteResult(Outcome.WIN);
			break;

		case WD:
			score.setWhiteResult(Outcome.DRAW);
			break;

		case WL:
			score.setWhiteResult(Outcome.LOSS);
			break;

		case BW:
			score.setBlackResult(Outcome.WIN);
			break;

		case BD:
			score.setBlackResult(Outcome.DRAW);
			break;

		case BL:
			score.setBlackResult(Outcome.LOSS);
			break;

		// out of the scoring spectrum (FW, HPB and so on)
		default:
			assert false;			
			break;
		}
	}
}
