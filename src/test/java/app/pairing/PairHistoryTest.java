package app.pairing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The history of tried piles, at unit level: no run of the program builds one over players and then blocks a pile. */
class PairHistoryTest {

	@Test
	void aHistoryOverPlayersRecordsBlockedPiles() {
		PairingTable.PlayerInfo player = new PairingTable.PlayerInfo();
		player.number = 1;
		PairHistory history = new PairHistory(null, new PairingTable.PlayerInfo[] { player }, null);
		List<Integer> pile = Arrays.asList(1);
		assertTrue(history.isFree(pile));
		history.recordBlocked(pile);
		assertTrue(history.isBlocked(pile));
	}
}
