/*
 * Fetches now-playing metadata for a station and caches parsed results process-wide, keyed by the
 * request URL that makeAPIUrl builds. getMeta serves a valid cache entry as a ready-made response.
 * Otherwise it runs a request through RadioactiveAPIExecutor, whose postExecute parses the JSON
 * into RadioactiveMeta and stores it. getMetaCached decides whether an entry is still valid and
 * evicts stale ones. A null station id falls back to the saved or default station.
 */
package sg.vallavio.api;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.StringUtils;

public final class RadioactiveMetaAPI {
  /**
   * Mutable and part of every URL, so changing it leaves older cache entries unreachable under the
   * new keys.
   */
  public static String API_ENDPOINT = "meta.vallavio.sg";

  /**
   * An entry is written only after a successful parse and removed when getMetaCached finds it
   * stale.
   */
  static final ConcurrentHashMap<String, RadioactiveMeta> cachedMetaByApiUrl = new ConcurrentHashMap<String, RadioactiveMeta>();

  private RadioactiveMetaAPI() { }

  /**
   * Counts of zero or less are left out, so next 0 and next -1 produce one URL and share one cache
   * entry. For example, hitz with next 3 and previous 0 ends in the encoded id followed by
   * &next=3.
   */
  public static String makeAPIUrl(String stationId, int next, int previous) {
    StringBuilder sb = new StringBuilder();
    sb.append("http://").append(API_ENDPOINT).append("/index.php?format=json")
    .append("&deviceType=").append(RadioactiveAPI.urlDeviceType())
    .append("&deviceId=").append(RadioactiveAPI.urlDeviceId())
    .append("&m=").append(StringUtils.URLEncode(stationId));

    if (next > 0) {
      sb.append("&next=").append(next);
    }

    if (previous > 0) {
      sb.append("&previous=").append(previous);
    }

    return sb.toString();
  }

  /**
   * Only a null id triggers the preference lookup, and null is returned when no station is stored
   * or defaulted.
   */
  private static String getValidStationId(String _stationId) {
    String stationId = _stationId;
    if (stationId == null) {
      Station station = RadioactivePrefs.shared().getStationOrDefault(null);
      if (station == null) {
        return null;
      }
      stationId = station.id;
    }

    return stationId;
  }

  public static RadioactiveMeta getMetaCached(String _stationId, String refSongId, int next, int previous) {
    String stationId = getValidStationId(_stationId);
    if (stationId == null) {
      return null;
    }

    String apiUrl = makeAPIUrl(stationId, next, previous);
    RadioactiveMeta meta = cachedMetaByApiUrl.get(apiUrl);
    if (meta != null) {
      // The song check runs only when both refSongId and the cached current song exist; a
      // differing current song makes the entry stale.
      if (meta.hasExpired() || ((refSongId != null && meta.currentSong != null) && !refSongId.equals(meta.currentSong.songId))) {
        meta = null;
        cachedMetaByApiUrl.remove(apiUrl);
      }
    }

    return meta;
  }

  public static boolean isMetaCached(String _stationId, String refSongId, int next, int previous) {
    return (getMetaCached(_stationId, refSongId, next, previous) != null);
  }

  public static RadioactiveAPIResponse getMeta(final boolean bForceReload, final String _stationId, String refSongId, int next, int previous) {
    return getMeta(bForceReload, _stationId, refSongId, next, previous, null);
  }

  public static RadioactiveAPIResponse getMeta(final boolean bForceReload, final String _stationId, String refSongId, int next, int previous, RadioactiveAPIResponseListener listener) {
    String stationId = getValidStationId(_stationId);
    if (stationId == null) {
      return RadioactiveAPIExecutor.returnResponse(null, listener);
    }

    RadioactiveMeta meta = null;
    // A forced reload skips the cache read, but the fresh result still replaces the entry for this
    // URL.
    if (bForceReload == false) {
      meta = getMetaCached(stationId, refSongId, next, previous);
    }

    final String apiUrl = makeAPIUrl(stationId, next, previous);
    if (meta == null) {
      return new RadioactiveAPIExecutor(apiUrl, listener, false) {
        @Override
        public void postExecute() {
          if (response.status == 200 && response.hasValidObjectResponse()) {
            RadioactiveMeta m_meta = new RadioactiveMeta();

            // Without a current object the whole payload is read as one song and both lists stay
            // empty. The next and previous arrays below shadow the int parameters, and entries
            // that are not objects are skipped.
            JSONObject current = response.objectPayload.optJSONObject("current");
            if (current != null) {
              m_meta.currentSong = new Song(current);

              JSONArray next = response.objectPayload.optJSONArray("next");
              if (next != null) {
                for (int i = 0, len = next.length(); i < len; i++) {
                  JSONObject jsonSong = next.optJSONObject(i);
                  if (jsonSong != null) {
                    m_meta.nextSongs.add(new Song(jsonSong));
                  }
                }
              }

              JSONArray previous = response.objectPayload.optJSONArray("previous");
              if (previous != null) {
                for (int i = 0, len = previous.length(); i < len; i++) {
                  JSONObject jsonSong = previous.optJSONObject(i);
                  if (jsonSong != null) {
                    m_meta.previousSongs.add(new Song(jsonSong));
                  }
                }
              }
            }
            else {
              m_meta.currentSong = new Song(response.objectPayload);
            }

            response.payload = m_meta;

            cachedMetaByApiUrl.put(this.apiUrl, m_meta);
          }
        }
      }.execute();
    }
    else {
      // A cache hit reports status 200 and error 0, the same as a fresh fetch.
      RadioactiveAPIResponse cachedResponse = new RadioactiveAPIResponse(apiUrl);
      cachedResponse.status = 200;
      cachedResponse.error = 0;
      cachedResponse.payload = meta;
      return RadioactiveAPIExecutor.returnResponse(cachedResponse, listener);
    }
  }
}
