/*
 * Maps player records to their numbers in array order, returning a new list.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.List;

final class PlayerIds
{
	static List<Integer> extractIds(PairingTable.PlayerInfo[] players)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for(PairingTable.PlayerInfo player : players)
		{
			ids.add(player.number);
		}
		
		return ids;
	}
}
