/*
 * Records one rating a user gave a song on a station, with its time, and can serialize itself to
 * JSON; canVote enforces a three-minute wait after that time.
 */
package sg.vallavio.api;

import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

public final class VotedSong implements IJSONifyableObject {
  public static final int MAX_VOTE_FREQUENCY_SECONDS = 3 * 60;

  public final String stationId;
  public final String songId;
  public final long voteTime;
  public final String votedSongKey;
  public final int rating;

  public VotedSong(String _stationId, String _songId, int _rating) {
    this(_stationId, _songId, 0, _rating);
  }

  public VotedSong(String _stationId, String _songId, long _voteTime, int _rating) {
    this.stationId = _stationId;
    this.songId = _songId;
    // Zero or negative means now, which is what the three-argument constructor passes.
    this.voteTime = (_voteTime <= 0) ? System.currentTimeMillis() : _voteTime;
    this.votedSongKey = VotedSong.MakeKeyForSong(this.stationId, this.songId);
    this.rating = _rating;
  }

  @Override
  public String toString() {
    return this.toJSON().toString();
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("stationId", JSONUtils.toJSON(this.stationId));
      json.put("songId", JSONUtils.toJSON(this.songId));
      json.put("voteTime", DateUtils.MakeSQLTime(this.voteTime));
      json.put("rating", this.rating);
    }
    catch (Throwable e) { }

    return json;
  }

  public boolean canVote() {
    // 180 seconds times 1000 gives 180000 ms, so a vote stamped at t allows another only from t +
    // 180000.
    return (System.currentTimeMillis() - this.voteTime) >= (VotedSong.MAX_VOTE_FREQUENCY_SECONDS * 1000);
  }

  public static String MakeKeyForSong(String stationId, String songId) {
    // Station hitz and song 42 give hitz:42; a null part appears as the text null.
    return stationId + ":" + songId;
  }
}
