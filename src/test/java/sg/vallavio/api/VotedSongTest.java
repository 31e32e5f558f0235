/*
 * Checks VotedSong's JSON form and the vote cooldown that canVote applies from the vote time.
 */
package sg.vallavio.api;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VotedSongTest {
	@Test
	public void jsonCarriesStationSongGmtTimeAndRating() throws Exception {
		VotedSong vote = new VotedSong("gen1", "gen1-2", 1700000000000L, 4);
		JSONObject json = new JSONObject(vote.toString());
		assertEquals("gen1", json.getString("stationId"));
		assertEquals("gen1-2", json.getString("songId"));
		// The vote time in milliseconds is written as a GMT SQL-style timestamp, the same one
		// DateUtils.MakeSQLTime produces in UtilsTest.
		assertEquals("2023-11-14 22:13:20", json.getString("voteTime"));
		assertEquals(4, json.getInt("rating"));
		assertEquals("gen1:gen1-2", vote.votedSongKey);
		// The three-argument constructor has no time argument. A null station comes out as JSON
		// null, not as a missing key.
		assertTrue(new VotedSong(null, "gen1-2", 1).toJSON().isNull("stationId"));
	}

	@Test
	public void canVoteOnly180SecondsAfterTheVote() {
		long now = System.currentTimeMillis();
		// Exactly 180,000 ms (180 s) since the vote allows a new vote, and 170 s does not. The
		// three-argument form, which the next-but-one line shows counts as just voted, and a vote
		// time in the future both refuse.
		assertTrue(new VotedSong("gen1", "gen1-2", now - 180000, 1).canVote());
		assertFalse(new VotedSong("gen1", "gen1-2", now - 170000, 1).canVote());
		assertFalse(new VotedSong("gen1", "gen1-2", 1).canVote());
		assertFalse(new VotedSong("gen1", "gen1-2", now + 3600000, 1).canVote());
	}
}
